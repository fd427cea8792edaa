package com.zalrelix.eim.service.oscar.client.connection;

import java.util.Collection;

/**
 * Hears the services of a connection come and go; the collections hold Service objects.
 */
public interface ServiceListener
{
    void servicesAdded(OscarConnection connection, Collection services);

    void servicesRemoved(OscarConnection connection, Collection services);
}

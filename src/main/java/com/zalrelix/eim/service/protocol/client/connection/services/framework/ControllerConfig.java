package com.zalrelix.eim.service.protocol.client.connection.services.framework;

import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;

/**
 * What a controller needs: the session and the family of the service it runs.
 */
public final class ControllerConfig
{
    private final OscarConnection connection;
    private final int family;

    public ControllerConfig(OscarConnection connection, int family)
    {
        this.connection = connection;
        this.family = family;
    }

    /** The main session, which asks the server for the service's address. */
    public OscarConnection getConnection()
    {
        return connection;
    }

    /** The SNAC family of the service. */
    public int getFamily()
    {
        return family;
    }
}

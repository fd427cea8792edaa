/*
 * Registers for family 0x02 and keeps a copy-on-write listener list. Its only own work is
 * onConnected, which marks the service ready and calls onServiceReady on every listener.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.location;

import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The location service (family 2): user info and profiles.
 */
public class LocationService extends AbstractService
{
    private final List<LocationServiceListener> listeners = new CopyOnWriteArrayList<LocationServiceListener>();

    public LocationService(OscarConnection connection)
    {
        super(connection, new ServiceConfig(1), 0x02);
    }

    public void addListener(LocationServiceListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(LocationServiceListener listener)
    {
        listeners.remove(listener);
    }

    /** Online: the service is ready and tells its listeners. */
    public void onConnected()
    {
        // Ready is set before any listener is called, so listeners already see the ready state.
        setReady();
        for (LocationServiceListener listener : listeners) listener.onServiceReady(this);
    }
}

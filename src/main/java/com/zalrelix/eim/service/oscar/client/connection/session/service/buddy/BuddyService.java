package com.zalrelix.eim.service.oscar.client.connection.session.service.buddy;

import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The buddy presence service (family 3).
 */
public class BuddyService extends AbstractService
{
    private final List<BuddyServiceListener> listeners = new CopyOnWriteArrayList<BuddyServiceListener>();

    public BuddyService(OscarConnection connection)
    {
        super(connection, new ServiceConfig(1), 0x03);
    }

    public void addBuddyListener(BuddyServiceListener listener)
    {
        listeners.add(listener);
    }

    public void removeBuddyListener(BuddyServiceListener listener)
    {
        listeners.remove(listener);
    }

    protected List<BuddyServiceListener> getListeners()
    {
        return listeners;
    }
}

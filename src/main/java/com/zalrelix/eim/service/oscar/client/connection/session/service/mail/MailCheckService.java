package com.zalrelix.eim.service.oscar.client.connection.session.service.mail;

import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The mail alert service (family 0x18).
 */
public class MailCheckService extends AbstractService implements MailCheckSource
{
    private final List<MailCheckUpdateListener> listeners = new CopyOnWriteArrayList<MailCheckUpdateListener>();

    public MailCheckService(OscarConnection connection)
    {
        super(connection, new ServiceConfig(1), 0x18);
    }

    public void addListener(MailCheckUpdateListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(MailCheckUpdateListener listener)
    {
        listeners.remove(listener);
    }

}

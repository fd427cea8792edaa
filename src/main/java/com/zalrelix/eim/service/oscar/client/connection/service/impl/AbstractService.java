package com.zalrelix.eim.service.oscar.client.connection.service.impl;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacPacketEvent;

/**
 * Base of a service of one SNAC family on a connection. The connection hands it the packets of
 * its family that answer no request, and calls onConnected once the session is online.
 */
public abstract class AbstractService implements Service
{
    private final OscarConnection connection;
    private final ServiceConfig config;
    private final int family;
    private volatile boolean ready;

    protected AbstractService(OscarConnection connection, ServiceConfig config, int family)
    {
        this.connection = connection;
        this.config = config;
        this.family = family;
    }

    public final int getFamily()
    {
        return family;
    }

    public ServiceConfig getConfig()
    {
        return config;
    }

    public final OscarConnection getConnection()
    {
        return connection;
    }

    /** The account logged in on the connection. */
    public ScreenName getAccount()
    {
        return connection.getScreenName();
    }

    public boolean isReady()
    {
        return ready;
    }

    protected void setReady()
    {
        ready = true;
    }

    protected void send(SnacCommand command)
    {
        connection.getSnacProcessor().getRequestSender().send(command, null);
    }

    protected void sendRequest(SnacCommand command, SnacEventAdapter listener)
    {
        connection.getSnacProcessor().getRequestSender().send(command, listener);
    }

    /** The session is online; the default marks the service ready. */
    public void onConnected()
    {
        setReady();
    }

    /** A packet of the family that answers no request. */
    public void onSnacPacket(SnacPacketEvent event)
    {
    }
}

/*
 * Connects a connection's lifecycle callbacks to the XmppClient. An opened connection starts
 * login, a closed one finishes the disconnect, and reported errors become FailureEvents passed to
 * the client's event handling.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.event.FailureEvent;
import com.zalrelix.eim.service.xmpp.connection.SecurityDefaults;
import com.zalrelix.eim.service.xmpp.connection.XmppConnectionConfig;

public final class XmppServiceBridge extends SecurityDefaults
{
    private XmppClient service;

    public XmppServiceBridge(final XmppConnectionConfig s,
        XmppClient serv)
    {
        super(s);
        service = serv;
    }

    public void reportError(final IMessage.Reason reason,
        final String message, final Throwable throwable)
    {
        // Code 0 is used for every reported failure; the reason, text and cause come from the
        // caller.
        final FailureEvent event =
            new FailureEvent(0, reason, message, throwable);
        service.handleEvent(event);
    }

    public XmppClient getService()
    {
        return service;
    }

    @Override
    public void onOpen()
    {
        service.login();
    }

    @Override
    public void onClose()
    {
        service.finishDisconnect();
    }

    @Override
    public boolean isActive()
    {
        return service != null && service.isOffline();
    }
}

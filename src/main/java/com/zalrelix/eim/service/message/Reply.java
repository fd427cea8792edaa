/*
 * Has no body parsing of its own; a received notice passes only itself and the contact to the
 * connection's dispatcher.
 */
package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;

/**
 * A mail moved or read elsewhere (text/x-msmsgsactivemailnotification).
 */
public class Reply extends Message {
    @Override
    protected void dispatch(Connection connection, ContactEntry contact) {
        ((Dispatcher) connection.getConfig()).handleMessage(this, contact);
    }
}

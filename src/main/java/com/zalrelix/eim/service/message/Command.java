package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;

/**
 * A message of a content type this client does not read.
 */
public class Command extends Message {
    @Override
    protected void dispatch(Connection connection, ContactEntry contact) {
        ((Dispatcher) connection.getConfig()).handleMessage(connection.getOwner(), this, contact);
    }
}

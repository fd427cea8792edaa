/*
 * Represents a typing notice whose only content is the TypingUser header. setAddress and
 * setUserName both write that header. toCommands takes the MSG request built by Message and marks
 * its type UNSPECIFIED. A received notice goes to the dispatcher with the owner and the contact.
 */
package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.protocol.command.SendMessageCommand;
import com.zalrelix.eim.service.session.Connection;

/**
 * A typing notice (text/x-msmsgscontrol); TypingUser names who types.
 */
public class Update extends Message {
    public Update() {
        setContentType("text/x-msmsgscontrol");
    }

    public void setUserName(String name) {
        headers.put("TypingUser", name);
    }

    public void setAddress(String address) {
        setUserName(address);
    }

    public String getAddress() {
        return headers.getValue("TypingUser");
    }

    @Override
    public SendMessageCommand[] toCommands(Endpoint endpoint) {
        SendMessageCommand[] commands = super.toCommands(endpoint);
        // Message.toCommands returns a one-element array, so index 0 is the whole request.
        commands[0].setMessageType(SendMessageCommand.UNSPECIFIED);
        return commands;
    }

    @Override
    protected void dispatch(Connection connection, ContactEntry contact) {
        ((Dispatcher) connection.getConfig()).handleMessage(connection.getOwner(), this, contact);
    }
}

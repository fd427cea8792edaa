/*
 * Carries profile, system and offline-message notifications: parseBody keeps the payload as UTF-8
 * text, and dispatch, for profile content types only, copies the client IP and port headers onto
 * the session's contact list object and marks the connection as direct or NAT before handing the
 * message to the session's Dispatcher.
 */
package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.msn.ConnectionType;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.switchboard.SwitchboardContact;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;

/**
 * Represents a profile notification message.
 */
public final class ProfileMessage extends Message {

    private String body;

    ProfileMessage() {
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        super.parseBody(buffer);

        body = Utf8Util.decode(buffer);
    }

    /**
     * Used to get the body
     *
     * @return message body
     */
    public String getBody() {
        return body;
    }

    @Override
    protected void dispatch(Connection session, ContactEntry contact) {
        super.dispatch(session, contact);
        String contentType = this.getContentType();
        if (contentType != null && contentType.startsWith("text/x-msmsgsprofile")) {
            SwitchboardContact destContact = (SwitchboardContact)session.getConfig().getContactList();
            destContact.setClientIp(mimeHeaders.getValue("ClientIP"));
            // A missing ClientPort becomes -1.
            destContact.setClientPort(mimeHeaders.getIntOrDefault("ClientPort", -1));

            // DIRECT only when both the reported IP and port equal the public ones; any mismatch,
            // including a port of -1 against a real public port, gives NAT.
            if ((destContact.getClientIp().equals(destContact.getPublicIp()) &&
                    destContact.getClientPort() == destContact.getPublicPort())) {
                destContact.setConnectionType(ConnectionType.DIRECT);
            } else {
                destContact.setConnectionType(ConnectionType.NAT);
            }
        }
        ((Dispatcher) session.getConfig()).handleMessage(this);
    }
}

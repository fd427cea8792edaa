/*
 * Handles a datacast. The body is parsed as a header block, and its ID value becomes type.
 * bodyText writes type back as "ID: n" followed by a blank line. A received datacast goes to the
 * connection's dispatcher together with the owner and the contact.
 */
package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;

/**
 * A datacast (text/x-msnmsgr-datacast); its body "ID: 1" is a nudge.
 */
public class Announcement extends Message {
    private int type;

    public Announcement() {
        setContentType("text/x-msnmsgr-datacast");
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    protected void parseBody(java.nio.ByteBuffer buffer) {
        com.zalrelix.eim.util.bytes.Headers body = new com.zalrelix.eim.util.bytes.Headers();
        body.parse(com.zalrelix.eim.util.bytes.Utf8Util.decode(buffer));
        // If the body has no ID header, type is 0.
        type = body.getIntOrDefault("ID", 0);
    }

    @Override
    protected String bodyText() {
        return "ID: " + type + "\r\n\r\n";
    }

    @Override
    protected void dispatch(Connection connection, ContactEntry contact) {
        ((Dispatcher) connection.getConfig()).handleMessage(connection.getOwner(), this, contact);
    }
}

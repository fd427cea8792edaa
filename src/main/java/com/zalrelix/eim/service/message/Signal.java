package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.util.bytes.Headers;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;

/**
 * A message whose body is a second header block, such as an invitation; onInvite acts on it.
 */
public abstract class Signal extends Message {
    /** The header block of the body. */
    protected final Headers headers = new Headers();

    @Override
    protected void parseBody(ByteBuffer buffer) {
        headers.parse(Utf8Util.decode(buffer));
    }

    @Override
    protected String bodyText() {
        return headers.toString();
    }

    @Override
    protected void dispatch(Connection connection, ContactEntry contact) {
        onInvite(connection, contact);
    }

    protected void onInvite(Connection connection, ContactEntry contact) {
    }
}

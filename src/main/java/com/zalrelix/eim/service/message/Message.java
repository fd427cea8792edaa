package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.protocol.command.SendMessageCommand;
import com.zalrelix.eim.service.protocol.command.UpdateMessageCommand;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.util.bytes.ByteBufferUtil;
import com.zalrelix.eim.util.bytes.Headers;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;

/**
 * A MIME message carried in the payload of MSG: a header block, an empty line and a body. Each
 * content type has its own subclass (see PayloadParser), which reads its body and hands itself to
 * the dispatcher.
 */
public abstract class Message {
    private static final ByteBuffer SEPARATOR = Utf8Util.encode("\r\n\r\n");

    /** The MIME header block. */
    protected final Headers headers = new Headers();
    protected final Headers mimeHeaders = headers;

    protected Message() {
        headers.put("MIME-Version", "1.0");
    }

    public void setContentType(String type) {
        headers.put("Content-Type", type);
    }

    public String getContentType() {
        return headers.getValue("Content-Type");
    }

    /**
     * Reads the header block up to the empty line, then hands the rest to parseBody.
     */
    protected void parseHeaders(byte[] data) {
        int end = ByteBufferUtil.indexOf(ByteBuffer.wrap(data), SEPARATOR);
        if (end < 0) {
            headers.parse(Utf8Util.decode(data));
            parseBody(ByteBuffer.allocate(0));
            return;
        }
        headers.parse(Utf8Util.decode(data, 0, end));
        int start = end + SEPARATOR.remaining();
        byte[] body = new byte[data.length - start];
        System.arraycopy(data, start, body, 0, body.length);
        parseBody(ByteBuffer.wrap(body));
    }

    protected void parseBody(ByteBuffer buffer) {
    }

    protected void parse(byte[] data) {
        parseHeaders(data);
    }

    /**
     * Hands the received message to the dispatcher of the connection it came on.
     */
    protected void dispatch(Connection connection, ContactEntry contact) {
    }

    /** The body as text; empty unless a subclass has one. */
    protected String bodyText() {
        return "";
    }

    public String describe() {
        return toString();
    }

    /** One MSG request carrying this message, for a switchboard. */
    public SendMessageCommand[] toCommands(Endpoint endpoint) {
        SendMessageCommand command = new SendMessageCommand(endpoint);
        command.setMessageBody(Utf8Util.toBytes(toString()));
        return new SendMessageCommand[] { command };
    }

    /** One UUM request carrying this message to a contact of another network. */
    public UpdateMessageCommand[] buildCommands(Endpoint endpoint, String email, int network) {
        UpdateMessageCommand command = new UpdateMessageCommand(endpoint);
        command.setMessage(email);
        command.setFlags(network);
        command.setMessageBody(Utf8Util.toBytes(toString()));
        return new UpdateMessageCommand[] { command };
    }

    @Override
    public String toString() {
        return headers.toString() + "\r\n" + bodyText();
    }
}

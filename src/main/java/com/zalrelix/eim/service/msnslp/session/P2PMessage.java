/*
 * Represents a P2P message as text headers followed by a 48-byte binary header, a body supplied by
 * the subclass, and a 4-byte footer. Incoming bytes go through parse, which splits these parts and
 * hands the body region to the subclass's readBody. Outgoing messages are assembled in toCommands
 * from the same two buffers and getBody. The typed getters and setters use absolute offsets into
 * the buffers, so fields can be set in any order. Received messages are routed by dispatch either
 * to a session matched by ack identifier or to the connection's dispatcher.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.message.Message;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.protocol.command.SendMessageCommand;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.util.bytes.ByteBufferUtil;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Message that implements the P2P specific binary headers, and footers.
 *
 */
public abstract class P2PMessage extends Message {
    /**
     * Both logging tags are read once, when the class loads.
     */
    private static final boolean logOutgoing = EIMLogger.getLogger().getTag("MsnLogMsgOutgoing", false);
    private static final boolean logBinary = EIMLogger.getLogger().getTag("MsnLogMessageBinary", false);
    protected static final String destKey = "P2P-Dest";
    
    /**
     * Binary header layout in bytes: session id at 0x00, identifier at 0x04, data offset (8 bytes)
     * at 0x08, total size (8) at 0x10, message length at 0x18, flag at 0x1C, ack identifier at
     * 0x20, ack unique id at 0x24, and ack data size (8) at 0x28, ending at 0x30.
     */
    protected static final int HEADER_SIZE = 0x30;
    private final ByteBuffer headerBuffer;
    /**
     * No flag value
     */
    protected static final int FLAG_NONE = 0;
    /**
     * Ack request flag value
     */
    protected static final int FLAG_ACK_REQUEST = 2;
    protected static final int FLAG_DATA = 0x4;
    protected static final int FLAG_ACK = 0x20;
    protected static final int FLAG_ERROR = 0x40;
    protected static final int FLAG_FINAL = 0x80;
    protected static final int FLAG_MASK = 0x01000030;
    protected static final int FOOTER_SIZE = 0x04;
    private final ByteBuffer footerBuffer;

    /**
     * Creates a new instance of P2PMessage
     */
    public P2PMessage() {
        // The header is little-endian, while the footer keeps ByteBuffer's default big-endian
        // order. For example, appId 1 is written as bytes 00 00 00 01.
        headerBuffer = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        footerBuffer = ByteBuffer.allocate(FOOTER_SIZE);
        setContentType("application/x-msnmsgrp2p");
    }

    @Override
    protected void parse(byte[] bits) {
        ByteBuffer separator = Utf8Util.encode("\r\n\r\n");
        int headerlen = ByteBufferUtil.indexOf(ByteBuffer.wrap(bits), separator);
        String headers;
        if (headerlen == -1) {
            headers = Utf8Util.decode(bits);
        }
        else {
            headers = Utf8Util.decode(bits, 0, headerlen);
        }

        this.headers.parse(headers);

        // The binary header starts right after the blank-line separator. For example, 100 bytes of
        // text headers put it at 104..151, the body at 152 up to length minus 4, and the footer in
        // the last 4 bytes.
        int pos = headerlen + separator.remaining();
        headerBuffer.put(bits, pos, HEADER_SIZE);
        // The flip leaves position 0 and limit 48, so the later relative put in toCommands copies
        // the whole header. The absolute getters do not depend on position.
        headerBuffer.flip();

        pos += HEADER_SIZE;
        readBody(ByteBuffer.wrap(bits, pos, bits.length - pos - FOOTER_SIZE));

        footerBuffer.put(bits, bits.length - FOOTER_SIZE, FOOTER_SIZE);
        footerBuffer.flip();
    }

    /**
     * @param p2pmessage to copy
     */
    protected void copyFrom(P2PMessage p2pmessage) {
        headers.parse(p2pmessage.headers.toString());
        // The relative puts advance the source buffers' positions, so they are rewound at the end
        // to keep the source message usable. The flips make this message's buffers readable from
        // position 0.
        headerBuffer.put(p2pmessage.headerBuffer);
        footerBuffer.put(p2pmessage.footerBuffer);
        readBody(ByteBuffer.wrap(p2pmessage.getBody()));
        headerBuffer.flip();
        footerBuffer.flip();
        p2pmessage.headerBuffer.rewind();
        p2pmessage.footerBuffer.rewind();
    }

    @Override
    public SendMessageCommand[] toCommands(Endpoint endpoint) {
        SendMessageCommand command = new SendMessageCommand(endpoint);
        command.setMessageType(SendMessageCommand.DELETED);
        byte[] head = Utf8Util.toBytes(toString());
        byte[] body = getBody();
        if(body == null) {
            body = new byte[0];
        }
        // The packet is sized exactly for text headers plus 48 header bytes, the body and the 4
        // footer bytes; a null body counts as 0 bytes.
        ByteBuffer packet = ByteBuffer.allocate(head.length + HEADER_SIZE + body.length + FOOTER_SIZE);
        packet.put(head);
        // The relative put copies the buffer's remaining bytes, from its current position to its
        // limit, and advances that position.
        packet.put(headerBuffer);
        packet.put(body);
        packet.put(footerBuffer);
        command.setMessageBody(packet.array());
        if (logOutgoing) {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, " Sending MsnP2P Message >>> " + describe());
        }
        return new SendMessageCommand[]{command};
    }

    @Override
    protected void dispatch(Connection connection, ContactEntry contactEntry) {
        // A session registered under this message's ack identifier takes the message first.
        // Otherwise the connection's config is cast to Dispatcher, which throws ClassCastException
        // if it is not one.
        DisplayPictureSession session = connection.getConfig().getLoginState().findSession(getAckIdentifier());
        if (session != null) {
            session.handleMessage(this, contactEntry);
        } else {
            ((Dispatcher) connection.getConfig()).handleP2PMessage(connection.getOwner(), this, contactEntry);
        }
    }

    protected abstract void readBody(ByteBuffer body);

    protected abstract byte[] getBody();

    @Override
    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        // The binary sections are added only when the MsnLogMessageBinary tag is set; otherwise
        // only the text form from super.toString is returned.
        if (logBinary) {
            sb.append("===================\n");
            sb.append("=  Binary Headers =\n");
            sb.append("===================\n");
            sb.append("SessionID: ").append(getSessionId()).append('\n');
            sb.append("Identifier: ").append(getIdentifier()).append(" (").append(toHex(getIdentifier())).append(")\n");
            sb.append("Data Offset: ").append(getDataOffset()).append('\n');
            sb.append("Data Total Size: ").append(getDataTotalSize()).append('\n');
            sb.append("Message Length: ").append(getMessageLength()).append('\n');
            sb.append("Flag: ").append(toHex(getFlag())).append('\n');
            sb.append("Ack Identifier: ").append(getAckIdentifier()).append(" (").append(toHex(getAckIdentifier())).append(")\n");
            sb.append("Ack Unique  ID: ").append(getAckUniqueId()).append(" (").append(toHex(getAckUniqueId())).append(")\n");
            sb.append("Ack Data  Size: ").append(getAckDataSize()).append('\n');
            
            sb.append("===================\n");
            sb.append("=       Body      =\n");
            sb.append("===================\n");
            sb.append(getBodyText());
  
            sb.append("===================\n");
            sb.append("=  Binary Footer  =\n");
            sb.append("===================\n");
            sb.append("AppID: ").append(getAppId()).append('\n');
        }
        return sb.toString();
    }
    
    private String toHex(long l) {
        // The value is sign-extended, so 32 gives "0x20" but a negative int such as -1 gives
        // "0x-1".
        return "0x" + BigInteger.valueOf(l).toString(16);
    }
    
    /**
     * @return the body as text
     */
    protected String getBodyText() {
        StringBuffer sb = new StringBuffer();
        byte[] body = getBody();
        // A null body yields an empty string. Any other body is decoded as UTF-8, whatever its
        // content.
        if (body == null) {
            return "";
        } else {
            sb.append(Utf8Util.decode(body));
        }
        return sb.toString();
    }
    /* Message headers */

    /**
     * 
     * @return the destination of this message
     */
    public String getDest() {
        // Stored as the text header "P2P-Dest", not in the binary header.
        return headers.getValue(destKey);
    }

    public void setDest(String dest) {
        headers.put(destKey, dest);
    }

    /**
     * the SessionID used in P2P sessions
     * @return int 
     */
    public int getSessionId() {
        // Absolute index access leaves the buffer position untouched, so these accessors never
        // disturb the copy done in toCommands.
        return headerBuffer.getInt(0x00);
    }

    public void setSessionId(int sessionId) {
        headerBuffer.putInt(0x00, sessionId);
    }

    public int getIdentifier() {
        return headerBuffer.getInt(0x04);
    }

    public void setIdentifier(int identifier) {
        headerBuffer.putInt(0x04, identifier);
    }

    public long getDataOffset() {
        return headerBuffer.getLong(0x08);
    }

    public void setDataOffset(long dataOffset) {
        headerBuffer.putLong(0x08, dataOffset);
    }

    public long getDataTotalSize() {
        return headerBuffer.getLong(0x10);
    }

    public void setDataTotalSize(long dataTotalSize) {
        headerBuffer.putLong(0x10, dataTotalSize);
    }

    public int getMessageLength() {
        return headerBuffer.getInt(0x18);
    }

    public void setMessageLength(int messageLength) {
        headerBuffer.putInt(0x18, messageLength);
    }

    public int getFlag() {
        return headerBuffer.getInt(0x1C);
    }

    public void setFlag(int flag) {
        headerBuffer.putInt(0x1C, flag);
    }

    public int getAckIdentifier() {
        return headerBuffer.getInt(0x20);
    }

    public void setAckIdentifier(int ackIdentifier) {
        headerBuffer.putInt(0x20, ackIdentifier);
    }

    public int getAckUniqueId() {
        return headerBuffer.getInt(0x24);
    }

    public void setAckUniqueId(int ackUniqueId) {
        headerBuffer.putInt(0x24, ackUniqueId);
    }

    public long getAckDataSize() {
        return headerBuffer.getLong(0x28);
    }

    public void setAckDataSize(long ackDataSize) {
        headerBuffer.putLong(0x28, ackDataSize);
    }

    /* AppID */

    public int getAppId() {
        // Reads the first four footer bytes in big-endian order, independent of the footer's
        // position.
        return footerBuffer.getInt(0);
    }

    public void setAppId(int appId) {
        footerBuffer.putInt(0, appId);
    }
}

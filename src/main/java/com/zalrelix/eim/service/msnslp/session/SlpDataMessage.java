/*
 * Carries one chunk of binary data at an offset within a larger total. The sending constructor
 * records chunk length, offset and total size, and picks flag 32 for appId 1 or another fixed flag
 * otherwise. readBody copies exactly messageLength bytes from the incoming buffer, and getBodyText
 * renders them for logs.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.nio.ByteBuffer;

public class SlpDataMessage extends P2PMessage {

    public static final int CHUNK_SIZE = 1202;
    private byte[] data;

    public SlpDataMessage() {
        super();
        setFlag(32);
    }

    public SlpDataMessage(int sessionId, int identifier, long offset, long fileSize, byte[] buf, String dest, int appId) {
        super();

        data = buf;

        setDest(dest);
        setSessionId(sessionId);
        setIdentifier(identifier);

        setDataOffset(offset);
        setDataTotalSize(fileSize);
        setMessageLength(data.length);
        setFlag(appId == 1 ? 32 : 16777264);
        setAckIdentifier(NumberUtil.randomPositiveInt());

        setAppId(appId);
    }

    public byte[] getData() {
        return data;
    }

    @Override
    protected byte[] getBody() {
        return data;
    }

    @Override
    protected void readBody(ByteBuffer bb) {
        // Needs messageLength already read from the header; bb.get throws BufferUnderflowException
        // if fewer bytes remain.
        data = new byte[getMessageLength()];
        bb.get(data);
    }

    @Override
    protected String getBodyText() {
        return DbgEx.toString(data, true);
    }
}

/*
 * A P2P message that carries a fixed four-byte body: getBody always returns four zero bytes. On
 * receipt, readBody consumes the body bytes and ignores them.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.eim.util.bytes.NumberUtil;

import java.nio.ByteBuffer;

/**
 * A P2P message whose body is four zero bytes.
 */
public class P2PEmptyMessage extends P2PMessage {
    /**
     * Creates a new instance of P2PEmptyMessage
     */
    public P2PEmptyMessage() {
    }

    /**
     * The ackIdentifier argument goes into the identifier field. The ack identifier field gets a
     * fresh random positive value, and both size fields are set to 4 to match getBody.
     */
    public P2PEmptyMessage(int sessionID, int ackIdentifier, String dest) {
        setDest(dest);
        setSessionId(sessionID);
        setIdentifier(ackIdentifier);
        setDataTotalSize(4);
        setMessageLength(4);
        setAckIdentifier(NumberUtil.randomPositiveInt());
        setAppId(1);
    }

    @Override
    protected byte[] getBody() {
        return new byte[4];
    }

    @Override
    protected void readBody(ByteBuffer buffer) {
        // Reads at most the declared message length and never past the buffer end, with a floor of
        // 0. For example, a length of 4 with 10 remaining reads 4; a negative length reads
        // nothing.
        int length = Math.max(0, Math.min(getMessageLength(), buffer.remaining()));
        byte[] body = new byte[length];
        buffer.get(body);
    }
}

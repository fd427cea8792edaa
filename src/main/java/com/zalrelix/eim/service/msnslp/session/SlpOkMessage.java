/*
 * Builds acknowledgements with flag 2 and no body. The full constructor echoes the acknowledged
 * message's identifier, ack identifier and total size; DisplayPictureSession compares that echoed
 * identifier with its last sent number.
 */
package com.zalrelix.eim.service.msnslp.session;

import java.nio.ByteBuffer;

public class SlpOkMessage extends P2PMessage {

    public SlpOkMessage() {
        super();
        setFlag(2);
    }

    public SlpOkMessage(int identifier, String dest, P2PMessage ack) {
        setDest(dest);
        setFlag(2);
        setIdentifier(identifier);
        setAckIdentifier(ack.getIdentifier());
        setAckUniqueId(ack.getAckIdentifier());
        setAckDataSize(ack.getDataTotalSize());
    }

    @Override
    protected byte[] getBody() {
        return null;
    }

    @Override
    protected void readBody(ByteBuffer bb) {
    }
}

/*
 * Builds acknowledgement messages with no body. The parser uses the one-argument form with the
 * received flag. The other form sets flag 64 for remote or 128 otherwise, echoes the acknowledged
 * identifier and data size, and sets a fixed ack unique id.
 */
package com.zalrelix.eim.service.msnslp.session;

import java.nio.ByteBuffer;

public class SlpAckMessage extends P2PMessage {

    public SlpAckMessage(int firstby) {
        setFlag(firstby);
    }

    public SlpAckMessage(int identifier, String dest, int applyIdentifier,
            long ackDataSize, boolean isRemote) {
        setDest(dest);

        setFlag(isRemote ? 64 : 128);
        setIdentifier(identifier);

        setAckIdentifier(applyIdentifier);
        setAckUniqueId(-2113929201);
        setAckDataSize(ackDataSize);
    }

    @Override
    protected byte[] getBody() {
        return null;
    }

    @Override
    protected void readBody(ByteBuffer bb) {
    }
}

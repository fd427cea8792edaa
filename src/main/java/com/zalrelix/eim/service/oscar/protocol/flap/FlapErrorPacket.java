package com.zalrelix.eim.service.oscar.protocol.flap;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

/**
 * A FLAP channel-3 frame: the server reports a framing error with a 16-bit code.
 */
public final class FlapErrorPacket
{
    private final int errorCode;

    public FlapErrorPacket(ByteBlock payload)
    {
        this.errorCode = payload.getLength() >= 2 ? payload.getUShort(0) : -1;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}

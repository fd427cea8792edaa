package com.zalrelix.eim.service.oscar.protocol.core;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

/**
 * A SNAC as read from a FLAP data frame: the 10-byte header (family, subtype, flags, request id)
 * and the body.
 */
public final class SnacPacket
{
    private final int family;
    private final int subtype;
    private final int flags;
    private final long requestId;
    private final ByteBlock data;

    public SnacPacket(int family, int subtype, int flags, long requestId, ByteBlock data)
    {
        this.family = family;
        this.subtype = subtype;
        this.flags = flags;
        this.requestId = requestId;
        this.data = data;
    }

    /** Parses a FLAP channel-2 payload. */
    public static SnacPacket parse(ByteBlock frame)
    {
        return new SnacPacket(frame.getUShort(0), frame.getUShort(2), frame.getUShort(4), frame.getUInt(6), frame.sliceFrom(10));
    }

    public int getFamily()
    {
        return family;
    }

    public int getSubtype()
    {
        return subtype;
    }

    public int getFlags()
    {
        return flags;
    }

    public long getRequestId()
    {
        return requestId;
    }

    /** 1 while more replies to the same request follow (flag 0x0001), 0 on the last one. */
    public int getResultCode()
    {
        return flags & 0x0001;
    }

    public ByteBlock getBody()
    {
        return data;
    }

    public String toString()
    {
        return "SnacPacket[" + Integer.toHexString(family) + "/" + Integer.toHexString(subtype) + " req " + requestId + " " + data + "]";
    }
}

package com.zalrelix.comm;

import java.nio.ByteBuffer;

/**
 * Packet read from received bytes.
 */
public interface IPacketIn
{
    /**
     * @param buf
     *            received bytes from its position on
     * @return <code>true</code> if a whole packet was read, <code>false</code> if more bytes are needed
     */
    boolean readFrom( ByteBuffer buf );
}

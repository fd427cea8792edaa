package com.zalrelix.comm;

/**
 * Packet to send, given as its raw bytes.
 */
public interface IPacketOutRaw
{
    /**
     * @return bytes to send
     */
    byte[] getData();
}

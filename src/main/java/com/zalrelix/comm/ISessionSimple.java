package com.zalrelix.comm;

/**
 * Connected session that sends raw packets.
 */
public interface ISessionSimple
{
    boolean isConnected();

    /**
     * Sends the packet without waiting.
     */
    void write( IPacketOutRaw packet );

    /**
     * Sends the packet and waits until it is written.
     */
    void writeBlock( IPacketOutRaw packet );
}

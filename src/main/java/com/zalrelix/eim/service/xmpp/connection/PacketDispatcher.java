package com.zalrelix.eim.service.xmpp.connection;

/**
 * Owner of packet queues: a queue asks to be scheduled once its reply has arrived, and is then
 * fed no more packets.
 */
public interface PacketDispatcher {

    void schedule(PacketQueue queue);
}

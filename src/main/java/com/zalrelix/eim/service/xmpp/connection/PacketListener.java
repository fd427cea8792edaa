package com.zalrelix.eim.service.xmpp.connection;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

/**
 * Listener (callback) for receiving packets.
 */
public interface PacketListener {
    /**
     * Called for each packet delivered to this listener.
     */
    void onPacket(Packet packet);
}

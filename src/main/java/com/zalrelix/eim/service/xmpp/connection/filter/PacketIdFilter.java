package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

/**
 * Accepts packets with the given id, that is the replies to the packet that carried it.
 */
public class PacketIdFilter implements PacketFilter {

    private final String packetId;

    public PacketIdFilter(final String packetId) {
        this.packetId = packetId;
    }

    public boolean accept(final Packet packet) {
        return packetId.equals(packet.getPacketId());
    }
}

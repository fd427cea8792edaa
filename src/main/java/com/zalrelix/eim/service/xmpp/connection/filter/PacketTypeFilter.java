package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

/**
 * Accepts packets of the given class or its subclasses.
 */
public class PacketTypeFilter implements PacketFilter {

    private final Class packetType;

    public PacketTypeFilter(final Class packetType) {
        this.packetType = packetType;
    }

    public boolean accept(final Packet packet) {
        return packetType.isInstance(packet);
    }
}

/*
 * Combines two filters with a logical and. The second filter is not consulted when the first one
 * rejects the packet.
 */
package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

/**
 * Accepts a packet that both filters accept.
 */
public class AndFilter implements PacketFilter {

    private final PacketFilter first;
    private final PacketFilter second;

    public AndFilter(final PacketFilter first, final PacketFilter second) {
        this.first = first;
        this.second = second;
    }

    public boolean accept(final Packet packet) {
        return first.accept(packet) && second.accept(packet);
    }
}

/*
 * Compares the whole sender address, so a bare address does not match a packet sent from one of
 * its resources.
 */
package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

/**
 * Accepts packets from the given address, ignoring case.
 */
public class FromMatchesFilter implements PacketFilter {

    private final String address;

    public FromMatchesFilter(final String address) {
        this.address = address;
    }

    public boolean accept(final Packet packet) {
        // A packet without a sender is rejected.
        return packet.getFrom() != null && packet.getFrom().equalsIgnoreCase(address);
    }
}

/*
 * Inverts a filter, so the packets it passes are exactly those the wrapped filter rejects.
 */
package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

/**
 * Accepts exactly the packets the wrapped filter rejects.
 */
public class FilterWrapper implements PacketFilter {

    private final PacketFilter filter;

    public FilterWrapper(final PacketFilter filter) {
        this.filter = filter;
    }

    public boolean accept(final Packet packet) {
        return !filter.accept(packet);
    }
}

/*
 * An or over a list of filters that can grow. The list is copy-on-write, so addFilter may run
 * while another thread is checking a packet.
 */
package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts a packet that any of its filters accepts; with no filter it accepts nothing.
 */
public class OrFilter implements PacketFilter {

    private final List<PacketFilter> filters = new CopyOnWriteArrayList<PacketFilter>();

    public OrFilter() {
    }

    public OrFilter(final PacketFilter first, final PacketFilter second) {
        filters.add(first);
        filters.add(second);
    }

    public void addFilter(final PacketFilter filter) {
        filters.add(filter);
    }

    public boolean accept(final Packet packet) {
        // Stops at the first filter that accepts the packet. With an empty list the loop never
        // runs and the result is false.
        for (PacketFilter filter : filters) {
            if (filter.accept(packet)) {
                return true;
            }
        }
        return false;
    }
}

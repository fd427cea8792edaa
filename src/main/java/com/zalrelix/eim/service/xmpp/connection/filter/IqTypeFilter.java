/*
 * Passes IQ packets whose type equals the given one. Any packet that is not a Query is rejected,
 * whatever its type.
 */
package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

/**
 * Accepts IQ packets of the given type.
 */
public class IqTypeFilter implements PacketFilter {

    private final Query.Type type;

    public IqTypeFilter(final Query.Type type) {
        this.type = type;
    }

    public boolean accept(final Packet packet) {
        return packet instanceof Query && ((Query) packet).getType() == type;
    }
}

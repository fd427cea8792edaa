package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

/**
 * Decides which packets a listener or queue receives.
 */
public interface PacketFilter {

    boolean accept(Packet packet);
}

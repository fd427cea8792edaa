package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ServiceCode;

/**
 * Incoming PING of the server; it carries nothing the client uses.
 */
public final class PingPacket extends ParsedPacket {

    private PingPacket(final IncomingPacket packet) {
        super(EventType.Ping, packet);
    }

    @Override
    boolean accepts(final ServiceCode action) {
        return ServiceCode.PING == action;
    }

    static PingPacket parse(final IncomingPacket packet) {
        return new PingPacket(packet);
    }
}

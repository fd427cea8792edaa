package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;

import java.util.Enumeration;

/**
 * A packet read from the server by the codec, before PacketFactory parses it.
 */
public final class IncomingPacket extends Packet {

    IncomingPacket(final long session, final int version, final ServiceCode action, final PresenceStatus status,
                   final PairList body) {
        super(session, version, action, status, body);
    }

    Enumeration pairs() {
        return getPairs();
    }

    Enumeration enumerate() {
        return getPairs();
    }

    PresenceStatus getState() {
        return getStatus();
    }

    /**
     * The session id of the header.
     */
    int getPacketId() {
        return (int) getSession();
    }
}

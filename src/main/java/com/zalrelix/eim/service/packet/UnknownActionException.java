package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ProtocolException2;

/**
 * A packet with a service code the client does not know. The packet was read whole, so the
 * stream stays at the next header.
 */
public final class UnknownActionException extends ProtocolException2 {

    private final IncomingPacket packet;

    UnknownActionException(final int code, final IncomingPacket packet) {
        super("Unknown action: " + code);
        this.packet = packet;
    }

    public IncomingPacket getPacket() {
        return packet;
    }
}

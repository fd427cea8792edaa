package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ServiceCode;

/**
 * Incoming SKINNAME: the owner's client settings, which this client does not use.
 */
public final class SkinPacket extends ParsedPacket {

    private SkinPacket(final IncomingPacket packet) {
        super(EventType.Settings, packet);
    }

    @Override
    boolean accepts(final ServiceCode action) {
        return ServiceCode.SKINNAME == action;
    }

    static SkinPacket parse(final IncomingPacket packet) {
        return new SkinPacket(packet);
    }
}

/*
 * Builds the outgoing visibility toggle from one flag, which sets both the header status
 * (AVAILABLE or INVISIBLE) and the single body pair under key 13.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;

/**
 * Outgoing Y6_VISIBLE_TOGGLE: key 13 is 1 to be seen, 2 to be invisible.
 */
final class VisibleTogglePacket extends OutgoingPacket {

    VisibleTogglePacket(final long session, final boolean visible) {
        super(session, ServiceCode.Y6_VISIBLE_TOGGLE, visible ? PresenceStatus.AVAILABLE : PresenceStatus.INVISIBLE,
              buildBody(visible));
    }

    private static PairList buildBody(final boolean visible) {
        final PairList body = newBody(1);
        body.add(13, visible ? 1 : 2);
        return body;
    }
}

package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;

/**
 * Used for simple yim action packets with an empty body.
 */
public final class ActionPacket extends OutgoingPacket {

    /**
     * The body is empty (capacity 0), so only the id, action and state are sent.
     */
    ActionPacket(long id, ServiceCode action, PresenceStatus state) {
        super(id, action, state, newBody(0));
    }

}

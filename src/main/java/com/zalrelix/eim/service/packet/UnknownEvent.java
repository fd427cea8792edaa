/*
 * Base for events built in code rather than parsed from a specific packet. Its final accepts
 * matches only ServiceCode.UNKNOWN, and subclasses cannot change it.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;

abstract class UnknownEvent extends ParsedPacket {
    /* package */UnknownEvent(EventType event, PresenceStatus state) {
        super(event, state);
    }

    /* From class ParsedPacket */
    @Override
    final boolean accepts(ServiceCode action) {
        return ServiceCode.UNKNOWN == action;
    }
}

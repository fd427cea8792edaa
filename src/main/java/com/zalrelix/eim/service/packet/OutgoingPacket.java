/*
 * Base for packets the client sends. It passes the id, service, status and pair body straight to
 * Packet, and only this package can subclass it.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;

public abstract class OutgoingPacket extends Packet {

    OutgoingPacket(long id, ServiceCode action, PresenceStatus state, PairList pairs) {
        super(id, action, state, pairs);
    }

}

/*
 * Builds the owner's LOGOFF request: a one-pair body naming the owner, sent with status AVAILABLE.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Outgoing LOGOFF of the owner (key 1).
 */
final class LogoffRequest extends OutgoingPacket {

    LogoffRequest(final long session, final YimUserUid user) {
        super(session, ServiceCode.LOGOFF, PresenceStatus.AVAILABLE, buildBody(user));
    }

    /**
     * Static because the body is needed as a super argument before the object exists.
     */
    private static PairList buildBody(final YimUserUid user) {
        final PairList body = newBody(1);
        body.add(1, user);
        return body;
    }
}

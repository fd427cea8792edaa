/*
 * Builds the outgoing answer to a contact's authorization request. The answer is a pair list
 * passed to OutgoingPacket with status AVAILABLE.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Outgoing Y7_AUTHORIZATION answer to a contact's request: 1 owner, 5 contact, 13 = 1 grant or
 * 2 decline, 14 text, 97 UTF-8.
 */
final class AuthorizationRequest extends OutgoingPacket {

    AuthorizationRequest(final long session, final YimUserUid own, final YimUserUid remote, final String message,
                         final boolean allow) {
        super(session, ServiceCode.Y7_AUTHORIZATION, PresenceStatus.AVAILABLE, buildBody(own, remote, message, allow));
    }

    private static PairList buildBody(final YimUserUid own, final YimUserUid remote, final String message,
                                      final boolean allow) {
        final PairList body = newBody(5);
        body.add(1, own);
        body.add(5, remote);
        // The boolean maps to 1 for true and 2 for false.
        body.add(13, allow ? 1 : 2);
        // Keys 14 and 97 are added only with a message. With null the answer carries only owner,
        // contact and decision.
        if (null != message) {
            body.add(14, message);
            body.add(97, true);
        }
        return body;
    }
}

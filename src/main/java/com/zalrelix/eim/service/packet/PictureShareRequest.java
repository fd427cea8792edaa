/*
 * Builds the request the owner sends to fetch a contact's picture; the fixed 13 = 1 is the code
 * PictureEvent.parse maps to a picture request.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Outgoing PICTURE asking a contact for its picture: 1 owner, 5 contact, 13 = 1.
 */
final class PictureShareRequest extends OutgoingPacket {

    PictureShareRequest(final long session, final YimUserUid own, final YimUserUid remote) {
        super(session, ServiceCode.PICTURE, PresenceStatus.AVAILABLE, buildBody(own, remote));
    }

    private static PairList buildBody(final YimUserUid own, final YimUserUid remote) {
        // Capacity 3 matches the three pairs added below.
        final PairList body = newBody(3);
        body.add(1, own);
        body.add(5, remote);
        body.add(13, 1);
        return body;
    }
}

/*
 * Builds an outgoing Y7_CONTACT_DETAILS packet that sends a details text to one contact, with
 * status AVAILABLE.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Outgoing Y7_CONTACT_DETAILS: the owner's details (280) for a contact, 4 owner, 5 contact,
 * 13 = 1.
 */
final class ContactDetailsPacket extends OutgoingPacket {

    ContactDetailsPacket(final long session, final YimUserUid own, final YimUserUid remote, final String data) {
        super(session, ServiceCode.Y7_CONTACT_DETAILS, PresenceStatus.AVAILABLE, buildBody(own, remote, data));
    }

    /**
     * Pairs are added in the fixed order 4, 5, 13, 280. The data text is added unchanged as key
     * 280.
     */
    private static PairList buildBody(final YimUserUid own, final YimUserUid remote, final String data) {
        final PairList body = newBody(4);
        body.add(4, own);
        body.add(5, remote);
        body.add(13, 1);
        body.add(280, data);
        return body;
    }
}

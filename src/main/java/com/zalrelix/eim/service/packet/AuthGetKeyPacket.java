package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Outgoing AUTH_GETKEY packet carrying the user id.
 */
public final class AuthGetKeyPacket
        extends OutgoingPacket
{
    // ------------------------------------------
    // PUBLIC

    /**
     * Initializes a <code>AuthGetKeyPacket</code> for the given session and user.
     */
    public AuthGetKeyPacket(final long uidSession, final YimUserUid userUid) {
        // The packet is always sent with AVAILABLE status.
        super(uidSession,
                ServiceCode.AUTH_GETKEY, PresenceStatus.AVAILABLE,
                buildKeyRequest(userUid));
    }

    // ------------------------------------------
    // PRIVATE

    private static final Packet.PairList buildKeyRequest(final YimUserUid userUid) {
        // The body holds a single pair: key 1 with the user id.
        final Packet.PairList pairs = Packet.newBody(1);
        pairs.add(1, userUid);
        return pairs;
    }
}

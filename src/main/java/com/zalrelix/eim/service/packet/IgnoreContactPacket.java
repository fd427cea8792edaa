/*
 * Builds the outgoing IGNORECONTACT command with AVAILABLE status and three pairs: key 1 for the
 * client's user, key 7 for the contact and key 13 for the code. The flag true sends ALLOW (1) and
 * false sends DENY (2).
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Sends command for ignoring particular contact.
 * Pairs: 1 - client's user id; 7 - id of the contact;
 * 13 - integer code, ALLOW - 1, DENY - 2.
 */
final class IgnoreContactPacket extends OutgoingPacket {
    
    final static int NONE = -1;
    final static int ALLOW = 1;
    final static int DENY = 2;
    
    IgnoreContactPacket(long id, YimUserUid user, YimUserUid contact, boolean deleted) {
        super(id, ServiceCode.IGNORECONTACT,
              PresenceStatus.AVAILABLE,
              buildPacket(user, contact, deleted));
    }
    
    private static PairList buildPacket(YimUserUid user, 
                                        YimUserUid contact,
                                        boolean deleted) {
        PairList pairs = newBody(3);
        pairs.add(1, user);
        pairs.add(7, contact);
        // Example: deleted = false writes 13 = 2.
        pairs.add(13, deleted ? ALLOW : DENY);
        return pairs;
    }

}

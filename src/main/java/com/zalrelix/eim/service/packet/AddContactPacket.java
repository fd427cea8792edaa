/*
 * Builds the outgoing REMBUDDY request that ties a contact to a group, sent with AVAILABLE status.
 * The body carries three pairs: key 1 holds the client's user, key 7 the contact and key 65 the
 * group, added in that order.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Builds the REMBUDDY packet for a contact of a group.
 */
public class AddContactPacket extends OutgoingPacket {
    
    AddContactPacket(long id, YimUserUid user, YimUserUid contact, Group group) {
        super(id, ServiceCode.REMBUDDY,
              PresenceStatus.AVAILABLE,
              buildPacket(user, contact, group));
    }

    private static PairList buildPacket(YimUserUid user, 
                                        YimUserUid contact,
                                        Group group) {
        PairList pairs = newBody(4);
        pairs.add(1, user);
        pairs.add(7, contact);
        pairs.add(65, group);
        return pairs;
    }

}

/*
 * Builds the outgoing PICTURE_CHECKSUM packet with AVAILABLE status. The body holds three pairs:
 * the user under key 1, the checksum string under key 192, and the fixed integer 1 under key 212.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

final class PictureChecksumPacket2 extends OutgoingPacket {

    PictureChecksumPacket2(final long id, final YimUserUid user, 
                           final String checkSum) {
        super(id, ServiceCode.PICTURE_CHECKSUM,
              PresenceStatus.AVAILABLE,
              buildPacket(user, checkSum));

    }

    private static PairList buildPacket(YimUserUid user, 
                                        final String checkSum) {
        PairList pairs = Packet.newBody(3);
        pairs.add(1, user);
        pairs.add(192, checkSum);
        pairs.add(212, 1);
        return pairs;
    }

}

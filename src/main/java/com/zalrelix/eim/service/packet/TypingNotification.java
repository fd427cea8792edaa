/*
 * Outgoing NOTIFY packet, sent with TYPING presence, telling the recipient that the sender started
 * or stopped typing. The body holds the literal "TYPING" under key 49, a single space under key
 * 14, and 1 or 0 under key 13.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.packet.Packet.PairList;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

public class TypingNotification extends OutgoingPacket {
    static final int UNSET = -1;

    static final int TYPING_OFF = 0;

    static final int TYPING_ON = 1;

    static final String TYPING_VALUE = "TYPING";

    // OUT: TypingNotification

    TypingNotification(long seqPacket, YimUserUid sender, YimUserUid recipient, boolean isTyping) {
        super(seqPacket, ServiceCode.NOTIFY, PresenceStatus.TYPING, buildPacket(sender, recipient, isTyping));
    }

    private static final PairList buildPacket(YimUserUid sender, YimUserUid recipient, boolean isTyping) {
        PairList list = Packet.newBody(5);

        list.add(49, TYPING_VALUE);
        list.add(1, sender);
        list.add(14, " ");
        // true maps to TYPING_ON (1) and false to TYPING_OFF (0).
        list.add(13, isTyping ? TYPING_ON : TYPING_OFF);
        list.add(5, recipient);

        return list;
    }
}

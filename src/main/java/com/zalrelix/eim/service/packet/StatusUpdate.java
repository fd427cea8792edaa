/*
 * Builds the outgoing Y6 status-update packet from a PresenceStatus2, and lists which incoming
 * pair keys count as status changes. buildPacket rejects offline states and writes the state
 * value, the away state and a UTF flag. A status message is sent only for custom states; other
 * states get an empty message, plus a logged warning when a non-empty one was supplied.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.packet.Packet.PairList;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.PresenceStatus2;
import com.zalrelix.eim.service.yim.ServiceCode;

final class StatusUpdate extends OutgoingPacket {
    // OUT: State Update

    StatusUpdate(long seqPacket, PresenceStatus2 status) {
        super(seqPacket, ServiceCode.Y6_STATUS_UPDATE, PresenceStatus.AVAILABLE, buildPacket(status));
    }

    /**
     * Returns true only for keys 2, 13, 14, 16 and 17; for example, key 10 returns false.
     */
    static final boolean isStatusChange(int key) {
        boolean output = false;

        switch (key) {
            case 2:
            case 13:
            case 14:
            case 16:
            case 17:
                output = true;
                break;
        }

        return output;
    }

    private static final PairList buildPacket(PresenceStatus2 statusNew) {
        PresenceStatus state = statusNew.getState();

        // buildPacket runs as an argument to the super call, so an offline state makes the
        // StatusUpdate constructor itself throw.
        if (false == state.isOnline()) {
            throw new IllegalArgumentException("Cannot change state to " + state);
        }

        PairList list = newBody(5);

        list.add(10, state.getValueString());
        list.add(47, statusNew.getAwayState());
        // Key 97 is set to true, the same key the incoming parsers read as the UTF flag.
        list.add(97, true);

        String message = statusNew.getStatusText();
        // A custom state with a null message falls to the else branch and sends an empty one. For
        // example, a custom state with "Busy" sends "Busy", while a non-custom state with "Busy"
        // logs a warning and sends "".
        if (true == state.isCustom() && (null != message)) {
            list.add(19, message);
        } else {
            if ((null != message) && (message.length() > 0)) {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Message can be set only for custom state, not for " + state);
            }

            list.add(19, "");
        }

        if (true == state.isCustom()) {
            // Key 187 with value 0 is added only for custom states.
            list.add(187, 0x0);
        }

        return list;
    }
}

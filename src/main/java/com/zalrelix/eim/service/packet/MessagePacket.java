/*
 * Parses an incoming MESSAGE or SYSMESSAGE into YimMessage values by walking the pairs in order
 * and gathering fields for the current message. A key 4 closes the pending message and starts a
 * new one, and the last open message is added after the loop. add picks the message type and fills
 * in a missing time.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimMessage;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Incoming MESSAGE or SYSMESSAGE with one or more messages. Each message starts with its sender
 * (4, or 1 when there is no 4) and has 5 recipient, 14 text, 15 send time in seconds (a stored
 * message), 429 id and 450 attempt. A text of OfflineMessagePacket.BUZZ_TEXT is a buzz. A packet
 * with status OFFLINE holds messages stored while the owner was away.
 */
public final class MessagePacket extends ParsedPacket {

    private final List messages = new ArrayList(1);

    MessagePacket(final IncomingPacket packet, final YimUidFactory factory) {
        super(EventType.Message, packet);
        final boolean system = ServiceCode.SYSMESSAGE == packet.getAction();
        final boolean offline = PresenceStatus.OFFLINE == packet.getStatus();
        YimUserUid from = null;
        boolean fromOwner = false;
        YimUserUid to = null;
        String text = null;
        Date time = null;
        String uid = null;
        int attempt = 0;
        for (Enumeration e = packet.enumerate(); e.hasMoreElements();) {
            final Packet.Pair pair = (Packet.Pair) e.nextElement();
            switch (pair.getKey()) {
            case 4:
                // A new sender closes the pending message unless its sender came from key 1 and no
                // text has been seen. For example, 1=a, 4=b, 14=hi give one message from b, while
                // 4=a, 14=x, 4=b, 14=y give two.
                if (null != from && (!fromOwner || null != text)) {
                    add(from, to, text, time, system, offline, uid, attempt);
                    // Only per-message fields are reset, because system and offline come from the
                    // header and apply to every message.
                    to = null;
                    text = null;
                    time = null;
                    uid = null;
                    attempt = 0;
                }
                from = factory.tryCreateUid(pair.getValue(), null);
                fromOwner = false;
                break;
            case 1:
                // Key 1 sets the sender only while none is set, so it is ignored after any 4 or an
                // earlier 1.
                if (null == from) {
                    from = factory.tryCreateUid(pair.getValue(), null);
                    fromOwner = true;
                }
                break;
            case 5:
                to = factory.tryCreateUid(pair.getValue(), null);
                break;
            case 14:
                text = pair.getValue();
                break;
            case 15:
                // Key 15 holds seconds, so 1700 becomes 1700000 ms; an unreadable value gives 0,
                // the epoch.
                time = new Date(pair.getLongValueOr(0L) * 1000L);
                break;
            case 429:
                uid = pair.getValue();
                break;
            case 450:
                attempt = Math.max(0, pair.getIntValueOr(0));
                break;
            default:
                logUnusedAttribute(pair);
            }
        }
        // A packet with no 1 or 4 sender yields an empty list.
        if (null != from) {
            add(from, to, text, time, system, offline, uid, attempt);
        }
    }

    private void add(final YimUserUid from, final YimUserUid to, final String text, final Date time,
                     final boolean system, final boolean offline, final String uid, final int attempt) {
        final YimMessage.MessageType type;
        // SYSMESSAGE takes precedence, so a system message with the buzz text stays SYSTEM.
        if (system) {
            type = YimMessage.MessageType.SYSTEM;
        } else if (OfflineMessagePacket.BUZZ_TEXT.equals(text)) {
            type = YimMessage.MessageType.BUZZ;
        } else {
            type = YimMessage.MessageType.INSTANCE;
        }
        // Without key 15 the message is stamped with the time of parsing.
        messages.add(new YimMessage(from, to, text, (null != time) ? time : new Date(), type, offline, uid, attempt));
    }

    @Override
    boolean accepts(final ServiceCode action) {
        return ServiceCode.MESSAGE == action || ServiceCode.SYSMESSAGE == action;
    }

    public List getMessages() {
        return messages;
    }
}

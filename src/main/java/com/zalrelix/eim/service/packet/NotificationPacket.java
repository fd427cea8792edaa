/*
 * Parses an incoming NOTIFY into sender, recipient, kind and flag; the query methods read these
 * fields to tell whether it is a typing notice and whether typing started.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

/**
 * Incoming NOTIFY: 4 sender, 5 recipient, 49 kind ("TYPING"), 13 = 1 started or 0 stopped.
 */
public final class NotificationPacket extends ParsedPacket implements RecipientHolder {

    private YimUserUid from = null;
    private YimUserUid recipient = null;
    private String kind = null;
    /**
     * Stays UNSET when key 13 is absent, so isNotifyTyping is false unless a flag equal to
     * TYPING_ON arrives.
     */
    private int flag = TypingNotification.UNSET;

    NotificationPacket(final IncomingPacket packet, final YimUidFactory factory) {
        super(EventType.Notification, packet);
        for (Enumeration e = packet.enumerate(); e.hasMoreElements();) {
            final Packet.Pair pair = (Packet.Pair) e.nextElement();
            switch (pair.getKey()) {
            case 4:
                // The current value is passed as the fallback to tryCreateUid, unlike
                // MessagePacket, which passes null.
                from = factory.tryCreateUid(pair.getValue(), from);
                break;
            case 5:
                recipient = factory.tryCreateUid(pair.getValue(), recipient);
                break;
            case 13:
                // An unreadable flag becomes UNSET, which isNotifyTyping treats as not typing.
                flag = pair.getIntValueOr(TypingNotification.UNSET);
                break;
            case 49:
                kind = pair.getValue();
                break;
            default:
                logUnusedAttribute(pair);
            }
        }
    }

    @Override
    boolean accepts(final ServiceCode action) {
        return ServiceCode.NOTIFY == action;
    }

    public boolean isTypingNotification() {
        // A TYPING kind with no sender uid is not a typing notice, so getUidUserFrom is non-null
        // whenever this returns true.
        return TypingNotification.TYPING_VALUE.equals(kind) && null != from;
    }

    public boolean isNotifyTyping() {
        return TypingNotification.TYPING_ON == flag;
    }

    public YimUserUid getUidUserFrom() {
        return from;
    }

    public YimUserUid getRecipient() {
        return recipient;
    }

    @Override
    public String toString() {
        return super.toString() + ", from=" + from + ", kind=" + kind + ", flag=" + flag;
    }
}

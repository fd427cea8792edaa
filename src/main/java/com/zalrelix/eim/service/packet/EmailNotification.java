/*
 * Turns a new-mail notification packet into an event holding a mail count plus a sender name,
 * sender address and subject. The constructor reads the pairs once, keeping the last value for
 * keys 9, 43, 42 and 18 and logging other keys when enabled. When no usable count arrives, it
 * infers one from whether any message detail was present. accepts matches NEWMAIL.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.packet.Packet.Pair;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;

import java.util.Enumeration;

public final class EmailNotification extends ParsedPacket {
    // EVENT: EmailNotification

    private int count = -1;

    private String nameSender = null;

    private String addressSender = null;

    private String subject = null;

    EmailNotification(IncomingPacket packet) throws ProtocolException2 {
        super(EventType.NewEmail, packet);

        Enumeration<Pair> pairs = packet.getPairs();

        // Temp variable
        Pair pair;

        while (pairs.hasMoreElements()) {
            pair = pairs.nextElement();

            switch (pair.getKey()) {
                case 9:
                    // An unparseable count also becomes -1, so it is handled the same as a missing
                    // key 9.
                    count = pair.getIntValueOr(-1);
                    break;
                case 43:
                    nameSender = pair.getValue();
                    break;
                case 42:
                    addressSender = pair.getValue();
                    break;
                case 18:
                    subject = pair.getValue();
                    break;
                default:
                    if (logUnusedEnabled) {
                        logUnusedAttribute(pair);
                    }
                    break;
            }
        }

        // Any negative count, whether missing or sent negative, is replaced. For example, a packet
        // with only a subject yields 1, and a packet with none of the three details yields 0.
        if (count < 0) {
            count = ((null == nameSender) && (null == addressSender) && (null == subject)) ? 0 : 1;
        }
    }

    /* From class ParsedPacket */
    @Override
    boolean accepts(ServiceCode action) {
        return action == ServiceCode.NEWMAIL;
    }

    public int getCount() {
        return count;
    }

    public String getNameSender() {
        return nameSender;
    }

    public String getAddressSender() {
        return addressSender;
    }

    public String getSubject() {
        return subject;
    }

    /* From class Object */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());

        buf.append("\ncountMail=");
        buf.append(count);
        buf.append(", nameSender='");
        buf.append(nameSender);
        buf.append('\'');
        buf.append(", addressSender='");
        buf.append(addressSender);
        buf.append('\'');
        buf.append(", subject='");
        buf.append(subject);
        buf.append('\'');

        return buf.toString();
    }
}

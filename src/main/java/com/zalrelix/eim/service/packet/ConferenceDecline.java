/*
 * Turns an incoming conference-decline packet into an immutable event holding the recipient, the
 * conference id, the declining user and an optional text. The static parse reads the packet's
 * key/value pairs once, overwriting a local value each time its key appears. It then converts the
 * text with checkUtf, using the flag from key 97, and builds the event. No field is required, so
 * every getter may return null. accepts ties the class to CONFDECLINE.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.packet.Packet.Pair;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

public class ConferenceDecline extends ParsedPacket implements RecipientHolder {
    // EVENT: ConferenceDecline

    private final YimUserUid recipient;

    private final ConferenceId uid;

    private final User user;

    private final String text;

    private ConferenceDecline(IncomingPacket packet, YimUserUid recipient, ConferenceId uid, User user, String text) {
        super(EventType.ConferenceDecline, packet);

        this.recipient = recipient;
        this.uid = uid;
        this.user = user;
        this.text = text;
    }

    /* From class ParsedPacket */
    @Override
    boolean accepts(ServiceCode action) {
        return action == ServiceCode.CONFDECLINE;
    }

    @Override
    public YimUserUid getRecipient() {
        return recipient;
    }

    public ConferenceId getUid() {
        return uid;
    }

    public User getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    /* From class Object */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());

        buf.append("\n\tuidUserRecipient=");
        buf.append(recipient);
        buf.append(", uidConference=");
        buf.append(uid);
        buf.append(", user=");
        buf.append(user);
        buf.append(", text='");
        buf.append(text);
        buf.append('\'');

        return buf.toString();
    }

    /* package */static final ParsedPacket parse(IncomingPacket packet, YimUidFactory keyFactory) throws ProtocolException2 {
        // Packet data
        Enumeration<Pair> pairs = packet.getPairs();
        YimUserUid recipient = null;
        YimUserUid user = null;
        ConferenceId uid = null;
        // This parser reads no version key, so the user uid from key 54 is always built with the
        // factory's minimum version.
        int version = keyFactory.getMinAttempt();
        String text = null;

        // Temp variables
        Pair pair;
        // Defaults to true, so text is treated as UTF when key 97 is absent.
        // getBooleanValueOr(true) also keeps true when the value cannot be read as a boolean.
        boolean utf = true;

        while (pairs.hasMoreElements()) {
            pair = pairs.nextElement();
            switch (pair.getKey()) {
                // Uid's
                case 1:
                    // The recipient found so far is passed as the second argument, so a repeated
                    // key 1 sees the earlier value.
                    recipient = keyFactory.tryCreateUid(pair.getValue(), recipient);
                    break;
                case 54:
                    user = keyFactory.createUidWithProtocol(pair.getValue(), version);
                    break;
                case 57:
                    uid = keyFactory.createConferenceId(pair.getValue());
                    break;
                case 97:
                    utf = pair.getBooleanValueOr(true);
                    break;
                case 14:
                    text = pair.getValue();
                    break;
                // Unrecognised keys are dropped without the unused-key logging the other parsers
                // do.
                default:
                    break;
            }
        }

        // Conversion waits until after the loop because key 97 may arrive after key 14 in the
        // packet.
        text = checkUtf(text, utf);

        // Nothing is checked for null before construction, unlike the conference message parser.
        return new ConferenceDecline(packet, recipient, uid, user, text);
    }
}

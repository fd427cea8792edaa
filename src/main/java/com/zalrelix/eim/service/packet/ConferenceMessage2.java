/*
 * Turns an incoming conference message into an immutable event holding the recipient, sender,
 * conference id and text. parse reads each pair once, keeping the latest value per key. When
 * logUnusedEnabled is set it reports keys it does not recognise. After the loop it converts the
 * text with checkUtf and rejects the packet with ProtocolException2 if the text or the conference
 * id is missing. Recipient and sender are optional and may be null. accepts matches only CONFMSG.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.packet.Packet.Pair;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

public class ConferenceMessage2 extends ParsedPacket implements RecipientHolder {

    // EVENT: ConferenceMessage

    private final YimUserUid recipient;

    private final YimUserUid sender;

    private final ConferenceId uid;

    private final String text;

    private ConferenceMessage2(IncomingPacket packet, YimUserUid recipient, ConferenceId uid,
            YimUserUid sender, String text) {
        super(EventType.ConferenceMessage, packet);

        this.recipient = recipient;
        this.sender = sender;
        this.uid = uid;
        this.text = text;
    }

    /* From class ParsedPacket */
    @Override
    boolean accepts(ServiceCode action) {
        return ServiceCode.CONFMSG == action;
    }

    @Override
    public YimUserUid getRecipient() {
        return recipient;
    }

    public YimUserUid getSender() {
        return sender;
    }

    public ConferenceId getUid() {
        return uid;
    }

    public String getText() {
        return text;
    }

    /* From class Object */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());

        buf.append("\nrecipient=");
        buf.append(recipient);
        buf.append(", sender=");
        buf.append(sender);
        buf.append(", uid=");
        buf.append(uid);
        buf.append(", text='");
        buf.append(text);
        buf.append('\'');

        return buf.toString();
    }

    /* package */static final ParsedPacket parse(IncomingPacket packet, YimUidFactory keyFactory) throws ProtocolException2 {
        // Packet data
        Enumeration<Pair> pairs = packet.getPairs();
        YimUserUid recipient = null;
        ConferenceId uid = null;
        // No version key is read here, so the sender uid from key 3 always uses the factory's
        // minimum version.
        int version = keyFactory.getMinAttempt();
        String text = null;

        // Temp variables
        Pair pair;
        // Defaults to true when key 97 is absent or unreadable as a boolean.
        boolean utf = true;
        YimUserUid sender = null;

        while (pairs.hasMoreElements()) {
            pair = pairs.nextElement();
            switch (pair.getKey()) {
                // Uid's
                case 1:
                    recipient = keyFactory.tryCreateUid(pair.getValue(), recipient);
                    break;
                case 3:
                    sender = keyFactory.createUidWithProtocol(pair.getValue(), version);
                    break;
                case 57:
                    uid = keyFactory.createConferenceId(pair.getValue());
                    break;

                // Text
                case 97:
                    utf = pair.getBooleanValueOr(true);
                    break;
                case 14:
                    text = pair.getValue();
                    break;

                // Unused
                default:
                    // Keys not matched above are only reported, never stored, and only while
                    // unused-key logging is enabled.
                    if (logUnusedEnabled) {
                        logUnused(packet.getAction(), pair);
                    }
                    break;
            }
        }

        // Done after the loop because key 97 may follow key 14, and the flag must be final before
        // the text is converted.
        text = checkUtf(text, utf);
        // Text is mandatory: the packet is rejected instead of producing an event with null text.
        // Because this check comes first, a packet missing both text and conference id reports the
        // text.
        if (null == text) {
            throw new ProtocolException2("No text in packet: " + packet);
        }

        // A message must name its conference; a missing key 57 aborts the parse.
        if (null == uid) {
            throw new ProtocolException2("No conference's uid defined: " + packet);
        }

        // The constructor takes uid before sender, which differs from the order the fields are
        // declared in.
        return new ConferenceMessage2(packet, recipient, uid, sender, text);
    }
}

/*
 * Turns an incoming conference invite into an event. parse reads every pair, requires a conference
 * and an inviter, and then builds two sets: the invited users, and the participants, which also
 * include the invited users and the inviter. The event type tells whether the invite is for the
 * owner or for someone else. Both sets are LinkedHashSets, so they keep first-seen order and hold
 * each user once.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Incoming CONFINVITE or CONFADDINVITE, as ConferenceMessage.invite writes it: 1 recipient, 50
 * inviter, 57 conference, 58 text, 233 room, 52/51 invited users, 53 users already in. An invite
 * addressed (key 1) to another user than the owner is ConferenceInviteOther.
 */
public final class ConferenceInvitePacket extends ParsedPacket implements RecipientHolder {

    private final YimUserUid recipient;
    private final YimUserUid inviter;
    private final ConferenceId uid;
    private final String text;
    private final String hash;
    private final Set invited;
    private final Set participants;

    private ConferenceInvitePacket(final EventType type, final IncomingPacket packet, final YimUserUid recipient,
                                   final YimUserUid inviter, final ConferenceId uid, final String text, final String hash,
                                   final Set invited, final Set participants) {
        super(type, packet);
        this.recipient = recipient;
        this.inviter = inviter;
        this.uid = uid;
        this.text = text;
        this.hash = hash;
        this.invited = invited;
        this.participants = participants;
    }

    @Override
    boolean accepts(final ServiceCode action) {
        return ServiceCode.CONFINVITE == action || ServiceCode.CONFADDINVITE == action;
    }

    static ConferenceInvitePacket parse(final IncomingPacket packet, final YimUidFactory factory) throws ProtocolException2 {
        YimUserUid recipient = null;
        YimUserUid inviter = null;
        ConferenceId uid = null;
        String text = null;
        String hash = null;
        final Set invited = new LinkedHashSet();
        final Set participants = new LinkedHashSet();
        for (Enumeration e = packet.enumerate(); e.hasMoreElements();) {
            final Packet.Pair pair = (Packet.Pair) e.nextElement();
            switch (pair.getKey()) {
            case 1:
                // The recipient read so far is passed as the fallback argument when key 1 repeats.
                // Key 50 below uses the same pattern.
                recipient = factory.tryCreateUid(pair.getValue(), recipient);
                break;
            case 50:
                inviter = factory.tryCreateUid(pair.getValue(), inviter);
                break;
            case 57:
                uid = factory.createConferenceId(pair.getValue());
                break;
            case 58:
                text = pair.getValue();
                break;
            case 233:
                hash = pair.getValue();
                break;
            case 51:
            case 52:
                // Keys 51 and 52 both add to the invited set. A user named more than once is
                // stored once.
                invited.add(factory.tryCreateUid(pair.getValue(), null));
                break;
            case 53:
                participants.add(factory.tryCreateUid(pair.getValue(), null));
                break;
            default:
                logUnused(packet.getAction(), pair);
            }
        }
        // Rejects the packet with ProtocolException2 instead of building an event with no
        // conference or no inviter. Text, room and recipient are allowed to be missing.
        if (null == uid || null == inviter) {
            throw new ProtocolException2("No conference or inviter in " + packet);
        }
        // Keys 51 to 53 use null as the fallback, so any null added that way is removed from both
        // sets here, before they are merged.
        invited.remove(null);
        participants.remove(null);
        // Example: invited {b}, key 53 gives {c}, inviter a. Participants end as {c, b, a} in that
        // order. An inviter who is already present keeps their earlier position.
        participants.addAll(invited);
        participants.add(inviter);
        // A missing recipient counts as the owner. Any recipient other than factory.getUid() gives
        // ConferenceInviteOther.
        final EventType type = (null == recipient || recipient.equals(factory.getUid())) ? EventType.ConferenceInvite
            : EventType.ConferenceInviteOther;
        return new ConferenceInvitePacket(type, packet, recipient, inviter, uid, text, hash, invited, participants);
    }

    public YimUserUid getRecipient() {
        return recipient;
    }

    public YimUserUid getInviter() {
        return inviter;
    }

    public ConferenceId getUid() {
        return uid;
    }

    public String getText() {
        return text;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Returns the stored set itself, so a change made by the caller changes this event.
     * getParticipants does the same.
     */
    public Set getInvited() {
        return invited;
    }

    public Set getParticipants() {
        return participants;
    }
}

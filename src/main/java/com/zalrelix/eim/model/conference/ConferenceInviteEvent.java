/*
 * Notifies the owner of an invitation to a conference: the inviter, which must not be null, the
 * participant set, an optional message and a silent flag. The manipulator accepts it only when the
 * service has the invite capability. It then registers the conference as Invited and tells
 * listeners, decoding the message as a system message, before the new conference handles this same
 * event.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.User;

import java.util.Set;

/**
 * -> Conference invite event
 * 
 */
public final class ConferenceInviteEvent
    extends ConferenceEvent
{
    private final User    inviter;
    private final Set participants;
    private final Message  message;
    /**
     * Set only through the six-argument constructor; the five-argument one passes false.
     */
    private final boolean           silent;

    public ConferenceInviteEvent(ConferenceId uidConference, PropertyBag prop, User uidUserInviter,
                                 Set listUidParticipant, Message message)
        throws NullPointerException, IllegalArgumentException
    {
        this(uidConference, prop, uidUserInviter, listUidParticipant, message, false);
    }

    public ConferenceInviteEvent(ConferenceId uidConference, PropertyBag prop, User uidUserInviter,
                                 Set listUidParticipant, Message message, boolean silent)
        throws NullPointerException, IllegalArgumentException
    {
        super(uidConference, prop);
        if (null == uidUserInviter)
            throw new NullPointerException("uidUserInviter");
        this.inviter = uidUserInviter;
        // Participants and message are stored without a null check, unlike the inviter.
        this.participants = listUidParticipant;
        this.message = message;
        this.silent = silent;
    }

    public User getInviter()
    {
        return inviter;
    }

    public Set getParticipants()
    {
        return participants;
    }

    public Message getMessage()
    {
        return message;
    }

    public boolean isSilent()
    {
        return silent;
    }

    @Override
    public String toString()
    {
        // The participant list is left out of the text when it is null.
        return "-> Conference Invite: " + super.toString() + ", uidUserInviter=" + inviter
            + ", message=" + message
            + ((null != participants) ? DbgEx.toString(", listParticipant:", participants, 0) : "");
    }
}

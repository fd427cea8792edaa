/*
 * Carries a request to invite one or more users into a conference, with an optional message. The
 * joiner set goes to the request base as its participants, and the invitees are kept apart from
 * it.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.Message;

import java.util.Set;

/**
 * <- Request to invite a list of users.
 * 
 */
public final class ConferenceInviteList
    extends ConferenceRequest
{
    private final Set invitees;
    private final Message message;

    public ConferenceInviteList(ConferenceId uidConference, PropertyBag prop, Set listUidJoiners,
                                Set listUidInvitees, Message message)
    {
        super(uidConference, prop, listUidJoiners);
        // A null or empty invitee set throws IllegalArgumentException. The base has already
        // rejected a null id or a null joiner set before this check runs.
        if ((null == listUidInvitees) || (listUidInvitees.size() <= 0))
            throw new IllegalArgumentException("Invalid list with invited users");
        this.invitees = listUidInvitees;
        this.message = message;
    }

    public Set getInvitees()
    {
        return invitees;
    }

    public Message getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "<- Conference Invite: " + "message=" + message + DbgEx.toString(", listIntive:", invitees, 0)
            + ", " + super.toString();
    }

}

/*
 * Carries the owner's answer to an invitation, accept or reject, with an optional message and the
 * joiner set as participants.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.Message;

import java.util.Set;

/**
 * <- Response to invite by participant
 * 
 */
public final class ConferenceInviteResponse
    extends ConferenceRequest
{
    private final boolean accepted;
    private final Message message;

    public ConferenceInviteResponse(ConferenceId uidConference, PropertyBag prop, Set listUidJoiners,
                                    Message message, boolean accepted)
    {
        super(uidConference, prop, listUidJoiners);
        // When the manipulator sends a response with accepted false, it removes the conference
        // locally after handing the request to the sender. It does so even if the sender throws.
        this.accepted = accepted;
        this.message = message;
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public Message getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "<- Response Invite: " + (accepted ? "Accept" : "Reject") + ", message=" + message + ", "
            + super.toString();
    }
}

/*
 * Carries a conference status toward the network side as a request, with the full participant set
 * and a separate set of invited users. Only Connected or Disconnected are accepted.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.conference.EIMStatusConference;

import java.util.Set;

/**
 * <- Conference status with the invited participants.
 * 
 */
public final class ConferenceStatusEvent
    extends ConferenceRequest
{
    private final EIMStatusConference status;
    private final Set invitedParticipants;

    public ConferenceStatusEvent(ConferenceId uidConference, PropertyBag prop, Set listUidPaticipantAll,
                                 Set listUidInvited, EIMStatusConference status)
    {
        super(uidConference, prop, listUidPaticipantAll);
        if (null == status)
            throw new NullPointerException("status");
        // Any other status throws IllegalArgumentException, so these two are the only states this
        // request can carry.
        switch (status)
        {
            case Connected:
            case Disconnected:
                break;
            default:
                throw new IllegalArgumentException("Unexpected status " + status);
        }
        this.status = status;
        // The invited set is not checked and may be null.
        this.invitedParticipants = listUidInvited;
    }

    public EIMStatusConference getStatus()
    {
        return status;
    }

    public Set getInvitedParticipants()
    {
        return invitedParticipants;
    }

    @Override
    public String toString()
    {
        // The invited list is printed only when it is non-null and non-empty.
        return "<- Conference Status: status=" + status + ", " + super.toString()
            + ((null != invitedParticipants) && (invitedParticipants.size() > 0)
                            ? DbgEx.toString(", listUidInvited=" + invitedParticipants) : "");
    }

}

/*
 * Notifies that a conference was disconnected, with a reason that must not be null and no
 * conference properties.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.conference.EIMReasonConference;

public class ConferenceDisconnectEvent
    extends ConferenceEvent
{
    private final EIMReasonConference reason;

    public ConferenceDisconnectEvent(ConferenceId uidConference, EIMReasonConference reason)
        throws NullPointerException
    {
        super(uidConference, null);
        // The base constructor runs first, so a null conference id is reported before a null
        // reason.
        if (null == reason)
            throw new NullPointerException("reason");
        this.reason = reason;
    }

    public EIMReasonConference getReason()
    {
        return reason;
    }

    @Override
    public String toString()
    {
        return "-> Conference Disconnect: " + super.toString() + ", reason=" + reason;
    }

}

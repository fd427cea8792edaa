/*
 * Abstract base for outgoing conference requests, such as those the manipulator passes to its
 * sender. Each request holds a non-null conference id, an optional property bag and a participant
 * set that must not be null.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.event.RequestBase;

import java.util.Collections;
import java.util.Set;

/**
 * Base for conference requests.
 */
public abstract class ConferenceRequest
    extends RequestBase
{
    /**
     * Shared empty set for requests that name no participants, since null is refused below.
     */
    public static final Set NO_PARTICIPANTS = Collections.EMPTY_SET;
    private final ConferenceId    conferenceId;
    private final PropertyBag     properties;
    private final Set    participants;

    public ConferenceRequest(ConferenceId id, PropertyBag properties, Set participants)
    {
        super();
        if (null == id)
            throw new NullPointerException("uidConference");
        // Callers with no participants pass NO_PARTICIPANTS instead, as ConferenceConnect and
        // ConferenceCreate do.
        if (null == participants)
            throw new NullPointerException("listUidParticipant");
        this.conferenceId = id;
        // Properties may be null, unlike the id and the participants.
        this.properties = properties;
        this.participants = participants;
    }

    public final ConferenceId getConferenceId()
    {
        return conferenceId;
    }

    public final Set getParticipants()
    {
        return participants;
    }

    public final PropertyBag getProperties()
    {
        return properties;
    }

    @Override
    public String toString()
    {
        return "uid=" + conferenceId + DbgEx.toString(", prop=", properties, 0)
                + DbgEx.toString(", listUidParticipant:", participants, 0);
    }
}

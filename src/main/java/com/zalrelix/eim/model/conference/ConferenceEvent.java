/*
 * Abstract base for incoming conference notifications. Each one is keyed by a non-null conference
 * id and may carry a property bag, which can be null.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.event.NotifyEvent;

public abstract class ConferenceEvent
    extends NotifyEvent
{
    private final ConferenceId  conferenceId;
    private final PropertyBag   properties; // Conference properties.

    public ConferenceEvent(ConferenceId uidConference, PropertyBag prop)
        throws NullPointerException
    {
        super();
        if (null == uidConference)
            throw new NullPointerException("uidConference");
        this.conferenceId = uidConference;
        // The bag is kept as passed; several subclasses pass null here.
        this.properties = prop;
    }

    public final ConferenceId getConferenceId()
    {
        return conferenceId;
    }

    public final PropertyBag getProperties()
    {
        return properties;
    }

    @Override
    public String toString()
    {
        // Subclasses add their own label before this text and their fields after it.
        return "uid=" + conferenceId;
    }

}

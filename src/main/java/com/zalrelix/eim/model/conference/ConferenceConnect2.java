/*
 * Event that asks for a connection to a conference. It passes the conference id and property bag
 * to ConferenceEvent and adds a required conference type and a member set, which is kept as given.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.conference.EIMTypeConference;

import java.util.Set;

/**
 * Request to connect to a conference.
 */
public final class ConferenceConnect2 extends ConferenceEvent {

    private final EIMTypeConference type;
    private final Set members;

    public ConferenceConnect2(ConferenceId id,
                              PropertyBag properties,
                              EIMTypeConference type,
                              Set members)
            throws NullPointerException
    {
        super (id, properties);
        // The type check runs only after super(), so a null type is reported only once the base
        // constructor has accepted id and properties.
        if (null == type) throw new NullPointerException("type");

        this.type = type;
        // The members set is neither null-checked nor copied, so getMembers can return null or the
        // caller's own set, including later changes the caller makes to it.
        this.members = members;
    }

    public EIMTypeConference getType () {
        return type;
    }

    public Set getMembers () {
        return this.members;
    }

    public String toString() {
        return "-> Conference Connect: " + super.toString() + ", type=" + type;
    }
}

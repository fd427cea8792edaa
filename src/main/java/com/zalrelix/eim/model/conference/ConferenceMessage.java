/*
 * Event carrying one Message into a conference. The id, properties and participant set go to
 * ConferenceRequest, and this class also requires a non-empty participant set and a message.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.Message;

import java.util.Set;

/**
 * Message in conference.
 */
public final class ConferenceMessage extends ConferenceRequest {

    private final Message message;

    public ConferenceMessage(ConferenceId id, PropertyBag properties, Set participants, Message message) {
        super (id, properties, participants);

        // A null or empty participant set fails with IllegalArgumentException, not
        // NullPointerException; the check runs after super() has already been given the same set.
        if (null == participants || participants.size() <= 0) throw new IllegalArgumentException("Invalid list");
        if (null == message) throw  new NullPointerException("message");

        this.message = message;
    }

    /**
     * Get message.
     * @return conversation message
     */
    public Message getMessage() { return message; }

    public String toString() {
        return "<- Conference Message:  message=" + message + ", " + super.toString();
    }
}

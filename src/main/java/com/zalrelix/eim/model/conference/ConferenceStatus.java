/*
 * Notification of a user's status in a conference. It is built from a conference id, the user, a
 * status and an optional message, with no property bag. The constructor rejects a missing user or
 * status and any status that reports itself as intermediate.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.User;

/**
 * Conference status.
 */
public final class ConferenceStatus extends ConferenceEvent {

    private final User user;
    private final EIMStatusConference status;
    private final Message message;

    /**
     * Constructor for "status" notification.
     */
    public ConferenceStatus (ConferenceId id,
                             User uidUser,
                             EIMStatusConference status,
                             Message message)
            throws NullPointerException, IllegalArgumentException
    {
        // This event has no property bag, so null is always passed as the properties argument to
        // ConferenceEvent.
        super (id, null);

        if (null == uidUser) throw new NullPointerException("uidUser");
        if (null == status) throw new NullPointerException("status");

        // Only statuses whose isIntermediate() is false are accepted. Any other status fails here
        // with its text in the message, after the null checks above.
        if (status.isIntermediate()) throw new IllegalArgumentException("Invalid status: " + status);

        this.user = uidUser;
        this.status = status;
        // The message is optional and stored as given, so getMessage may return null.
        this.message = message;
    }

    /**
     * Get user associated with event.
     * @return user
     */
    public User getUser() { return user; }

    /**
     * Get status.
     * @return conference status.
     */
    public EIMStatusConference getStatus() { return status; }

    /**
     * Get Message associated with this status.
     * @return message (can be null)
     */
    public Message getMessage() { return message; }

    public String toString() {
        return "-> Conference Status: " + super.toString() + ", user=" + user + ", status=" + status
               + ", message=" + message;
    }
}

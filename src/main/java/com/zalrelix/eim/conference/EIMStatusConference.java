package com.zalrelix.eim.conference;

/**
 * The Chat Conference status.
 *
 */
public enum EIMStatusConference {

    /**
     * The initial state. Waiting for conference initialization.<br> Means what conference has not yet been initiated.
     */
    Created,
    /**
     * The intermediate state. Chat conference has not yet been established, it is only a request to establish a chat
     * conference.
     */
    Connecting,
    /** The conference is established, and ways to exchange messages are opened. */
    Connected,
    /**
     * The intermediate state. The conference has not yet completed, but is going to {@link #Disconnected}.
     */
    Disconnecting,
    /**
     * The final state. The conference was finished or failed to be established.
     */
    Disconnected,
    /**
     * The conference has not yet been established, an invitation to join the conference was issued.
     */
    Invited,
    /**
     * The invitation to join the conference was rejected.
     */
    Rejected;


    /**
     * Throws on a null or empty list rather than returning false. For example,
     * Connected.isOneOf(Connecting, Connected) is true.
     */
    public boolean isOneOf(final EIMStatusConference... statuses) throws IllegalArgumentException {
        if (null == statuses || statuses.length <= 0) {
            throw new IllegalArgumentException("Invalid check list");
        }

        for (final EIMStatusConference status : statuses) {
            if (status == this) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for Created, Connecting and Disconnecting.
     */
    public boolean isInternal() {
        return this == Created || isIntermediate();
    }

    public boolean isIntermediate() {
        return this == Connecting || this == Disconnecting;
    }

    public boolean isInviteAction() {
        return this == Invited || this == Rejected;
    }

    public boolean isPending() {
        return this == Connecting || this == Invited;
    }

    /**
     * Disconnecting already counts as closed, so it is both intermediate and closed. Rejected is
     * closed too.
     */
    public boolean isClosed() {
        return this == Disconnected || this == Disconnecting || this == Rejected;
    }
}

package com.zalrelix.eim.conference;

/**
 * The Conference event.<br> The base class for conference event: message, invitation, failure.
 *
 * @see IEIMListenerConference#onReceiveEvent(EIMEventConference)
 * @see EIMEventConferenceSystem
 * @see EIMEventConferenceStatus
 * @see EIMEventConferenceMessage
 */
public abstract class EIMEventConference {

    private final String uidConference;


    /**
     * Package-private, so event subclasses can only live in this package. A null uid throws
     * NullPointerException.
     */
    EIMEventConference(final String uid) throws NullPointerException {
        if (null == uid) throw new NullPointerException("uidConference");
        this.uidConference = uid;
    }

    /**
     * Returns the UID of the Conference.
     */
    public final String getUidConference() {
        return uidConference;
    }

    @Override
    public String toString() {
        return "uidConference=" + uidConference;
    }
}

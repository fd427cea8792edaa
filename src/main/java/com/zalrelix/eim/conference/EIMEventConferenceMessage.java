package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;

/**
 * The Conference Message.<br> The message received in a conference.
 *
 */
public final class EIMEventConferenceMessage extends EIMEventConference {

    /** The conference message. */
    private final IMessage message;

    public EIMEventConferenceMessage(final String uidConference, final IMessage message) {
        // The uid is checked first, so with both arguments null the reported field is
        // uidConference. A null message is rejected.
        super(uidConference);
        if (null == message) throw new NullPointerException("message");

        this.message = message;
    }

    /**
     * Returns the message of conference.
     */
    public IMessage getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "'Conf Message' : " + super.toString() +
               ", message=" + message;
    }
}

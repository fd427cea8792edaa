package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;

/**
 * The Conference System's Message.<br> The system message of conference.
 *
 * @see IMessage#getType()
 */
public class EIMEventConferenceSystem extends EIMEventConference {

    /** There are no permission to invite new participant to conference. */
    public static final int SYSTEM_CODE_NO_PERMISSION_INVITE = 0;
    /** There are no permission to send a message to conference. */
    public static final int SYSTEM_CODE_NO_PERMISSION_SEND_MSG = 1;

    /** The system code. */
    private final int systemCode;
    /** The system message. */
    private final IMessage message;


    public EIMEventConferenceSystem(final String uidConference, final int systemCode, final IMessage message) {
        super(uidConference);
        if (null == message) throw new NullPointerException("message");

        // Only the two codes declared above pass; for example, 2 throws IllegalArgumentException.
        // The null message check runs first.
        validateSystemCode(systemCode);

        this.systemCode = systemCode;
        this.message = message;
    }


    /**
     * Adding a new system code needs both a constant and a case here, or construction with it
     * fails.
     */
    private static void validateSystemCode(final int systemCode) {
        switch (systemCode) {
            case SYSTEM_CODE_NO_PERMISSION_SEND_MSG:
            case SYSTEM_CODE_NO_PERMISSION_INVITE:
                break;

            default:
                throw new IllegalArgumentException("systemCode");
        }
    }

    /**
     * Returns the code of system message.
     */
    public int getSystemCode() {
        return systemCode;
    }

    /**
     * Returns the system message of conference.
     */
    public IMessage getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "'Conf System Message' : " + super.toString() +
               ", systemCode=" + systemCode +
               ", message=" + message;
    }
}

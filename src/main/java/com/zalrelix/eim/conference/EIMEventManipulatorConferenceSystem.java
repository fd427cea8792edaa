package com.zalrelix.eim.conference;

/**
 * The system of conferences failure.
 *
 */
public class EIMEventManipulatorConferenceSystem extends EIMEventManipulatorConference {

    /**
     * The system code of the conference problem.
     *
     * The conference initialization has failed.
     */
    public static final int SYSTEM_CODE_INIT_FAILURE = 0;

    /**
     * The code of a error.
     */
    private final int code;

    /**
     * The reason of conference failure or null.
     */
    private final EIMReasonConference reason;

    /**
     * Constructs the instance with uid of conference, the code and the reason
     * of failure
     *
     * @param uidConference the uid of conference
     * @param systemCode the system code
     * @param reason the reason
     * @throws NullPointerException if uid is null
     * @throws IllegalArgumentException if systemCode is wrong
     */
    public EIMEventManipulatorConferenceSystem(final String uidConference, final int systemCode,
            final EIMReasonConference reason) {
        super(uidConference);

        // Only SYSTEM_CODE_INIT_FAILURE (0) is accepted. Any other value throws
        // IllegalArgumentException before the fields are assigned.
        validateCode(systemCode);

        this.code = systemCode;
        // reason may be null, and toString then prints "reason=null".
        this.reason = reason;
    }

    /**
     * The code of the problem.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * The detailed reason of error.
     *
     * @return the reason or null
     */
    public EIMReasonConference getReason() {
        return reason;
    }

    /**
     * Gives a string representation of this object
     */
    @Override
    public String toString() {
        return "'Conf System' : " + super.toString()
                + ", code=" + code
                + ", reason=" + reason;
    }

    /**
     * A new code needs both a constant and a matching case here.
     */
    private static void validateCode(final int systemCode) throws IllegalArgumentException {
        switch (systemCode) {
            case SYSTEM_CODE_INIT_FAILURE:
                break;

            default:
                throw new IllegalArgumentException("Invalid system code : " + systemCode);
        }
    }
}

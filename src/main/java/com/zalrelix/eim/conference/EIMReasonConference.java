package com.zalrelix.eim.conference;

/**
 * The reason for conference going into a {@link EIMStatusConference disconnect} state.<br> Or near to state - the
 * failure of going the conference to the {@link EIMStatusConference connected} state.
 *
 * @see EIMStatusConference
 */
public enum EIMReasonConference {

    //region Conference created errors.

    /**
     * The reason of rejection of conference because the user is already a participant of the conference.
     *
     */
    CONNECT_ERR_ALREADY("EIM_CONF_REASON_ALREADY", "User is already participant of the conference"),

    /**
     * The reason of conference disconnection, because too much trying to attempts to reconnect to the same chat room.
     *
     */
    CONNECT_ERR_CONNECTING_TOO_MUCH("EIM_CONF_REASON_CONNECTING_TOO_MUCH", "Too many times trying to connect"),

    /**
     * The reason of not possible to create a new conference because too many user in chat room.
     *
     */
    CONNECT_ERR_TOO_MANY_USERS("EIM_CONF_REASON_TOO_MANY", "Too many participants"),

    /**
     * The reason of a not possible to create a new conference.
     *
     */
    CONNECT_ERR_FAILED("EIM_CONF_REASON_FAILED", "Conference failed to connect (unknown reason)"),

    //endregion

    //region Conference disconnect reason.


    /**
     * The not defined or undocumented reason of conference disconnection.
     */
    DISCONNECT_UNKNOWN("EIM_CONF_REASON_UNKNOWN", "Conference closed (unknown reason)"),

    /**
     * The reason of the completeness of the conference because it was the initiative of one of the parties.
     */
    DISCONNECT_ON_PURPOSE("EIM_CONF_REASON_ON_PURPOSE", "Conference closed on purpose"),

    /**
     * The reason of the completeness of the conference because of connection problem.
     */
    DISCONNECT_IO_EXCEPTION("EIM_CONF_REASON_IO", "I/O error"),

    /**
     * The reason of the completeness of the conference because it was closed by its owner.
     */
    DISCONNECT_ON_HOST_CLOSED("EIM_CONF_REASON_ON_HOST_CLOSED", "Conference closed from owner"),

    //endregion
    ;

    /**
     * uid is the key string returned by getUid; description is the human-readable text.
     */
    private final String uid;
    private final String description;


    EIMReasonConference(final String uid, final String description) {
        this.uid = uid;
        this.description = description;
    }


    /**
     * Returns the description, not the key, so string concatenation and logs show, for example,
     * "I/O error" for DISCONNECT_IO_EXCEPTION. Use getUid when a stable identifier is needed.
     */
    @Override
    public String toString() {
        return description;
    }

    public String getUid() {
        return uid;
    }
}

package com.zalrelix.eim.conference;

/**
 * The Conference Status.<br> The notification of participant (user) status changes.
 *
 */
public final class EIMEventConferenceStatus extends EIMEventConference {

    /** The user/buddy UID. */
    private final String uidUser;
    /** The previous status of conference. */
    private final EIMStatusConference statusOld;
    /** The current status of conference. */
    private final EIMStatusConference statusNew;
    /** The reason for new status changing. */
    private final EIMReasonConference reason;


    public EIMEventConferenceStatus(final String uidConference,
                                    final String uidUser,
                                    final EIMStatusConference statusOld,
                                    final EIMStatusConference statusNew,
                                    final EIMReasonConference reason) {

        // The conference uid, the user and both statuses are required; only reason may be null.
        super(uidConference);
        if (null == uidUser) throw new NullPointerException("uidUser");
        if (null == statusOld) throw new NullPointerException("stateOld");
        if (null == statusNew) throw new NullPointerException("statusNew");

        this.uidUser = uidUser;
        this.statusOld = statusOld;
        this.statusNew = statusNew;
        // A null reason is kept as is. getReason then returns null, and toString leaves the reason
        // part out.
        this.reason = reason;
    }

    /**
     * Returns UID the user/buddy, whom notify about.
     */
    public String getUidUser() {
        return uidUser;
    }

    /**
     * Returns the previous status of conference.
     */
    public EIMStatusConference getStatusOld() {
        return statusOld;
    }

    /**
     * Returns the current status of conference.
     */
    public EIMStatusConference getStatusNew() {
        return statusNew;
    }

    /**
     * Returns the reason for current status changing.
     *
     * @return the reason or null.
     */
    public EIMReasonConference getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Example: 'Conf Status' : uidConference=c1, user=u1, statusOld=Connecting,
        // statusNew=Connected.
        return "'Conf Status' : " + super.toString() +
               ", user=" + uidUser +
               ", statusOld=" + statusOld +
               ", statusNew=" + statusNew +
               (null != reason ? ", reason: " + reason : "");
    }
}

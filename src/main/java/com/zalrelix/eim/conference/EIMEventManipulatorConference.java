package com.zalrelix.eim.conference;

/**
 * The manipulator event of Chat Conference.
 *
 * @see IEIMListenerManipulatorConference
 */
public abstract class EIMEventManipulatorConference {

    /**
     * The unique identifier of conference.
     */
    private final String uidConference;


    /**
     * A null conference uid throws NullPointerException, so getUidConference never returns null.
     */
    protected EIMEventManipulatorConference(final String uidConference) throws NullPointerException {
        if (null == uidConference) throw new NullPointerException("uidConference");

        this.uidConference = uidConference;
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

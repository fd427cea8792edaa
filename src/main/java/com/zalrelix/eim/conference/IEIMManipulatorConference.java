package com.zalrelix.eim.conference;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * The Conference Manipulator.<br>
 * The class is responsible for manager of Conferences, provides the management of them.
 */
public interface IEIMManipulatorConference {

    /**
     * Returns the UID of owner.
     */
    String getOwnerName();

    /**
     * Gives the {@link IEIMConference Conference instance} by specify conference UID, if it exists, otherwise null.
     *
     * @param uid The conference UID.
     * @return the {@link IEIMConference Conference instance}.
     */
    IEIMConference getConference(final String uid) throws EIMExceptionConference;

    /**
     * Creates the new {@link IEIMConference Conference} session.
     */
    String createConference(final String title, final char[] password) throws EIMExceptionConference, EIMExceptionNet;

    String[] getListConference();

    /**
     * The listener receives manipulator events, such as conference init and system failure events.
     */
    void addListener(final IEIMListenerManipulatorConference listener);

    /**
     * Stops delivery of manipulator events to the given listener.
     */
    void removeListener(final IEIMListenerManipulatorConference listener);
}

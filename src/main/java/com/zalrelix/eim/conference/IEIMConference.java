package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Set;

/**
 * The Conference.<br>
 * Manages the conference.
 */
public interface IEIMConference {

    /**
     * Adds the specified listener to receive events from the conference.
     *
     * @param listener the conference listener.
     * @throws NullPointerException if listener is null.
     */
    void addListener(final IEIMListenerConference listener) throws NullPointerException;

    /**
     * Removes the specified listener from the conference list of listeners.
     *
     * @param listener the conference listener.
     * @throws NullPointerException if listener is null.
     */
    void removeListener(final IEIMListenerConference listener) throws NullPointerException;

    /**
     * Returns the conference status.
     */
    EIMStatusConference getStatus();

    /**
     * Returns the conference UID.
     */
    String getUid();

    /**
     * Returns the conference title.
     */
    String getTitle();

    /**
     * Returns the number of participants in conference.
     */
    int getCountParticipant();

    /**
     * Returns a list of participants in conference.
     */
    String[] getListParticipant();

    /**
     * Returns the manipulator of conference.
     */
    IEIMManipulatorConference getManipulator();

    /**
     * Responses on conference invite.
     *
     * @param accept      Whether to accept or reject.
     * @param message     The message for invitation sender.
     * @throws IllegalStateException if conference invitation not active or inter.
     * @throws EIMExceptionNet by IO error.
     */
    void responseInvite(final boolean accept, final IMessage message) throws IllegalStateException, EIMExceptionNet;

    /**
     * Invites new participants according to their UID.<br>
     * If don't have permissions throws permission exception.
     *
     * @param usersUid    The UID of users invited.
     * @param invitation  The invitation message.
     * @throws IllegalArgumentException     if usersUid is empty.
     * @throws EIMExceptionConferencePermission if no permission.
     * @throws EIMExceptionNet by IO error.
     * @see IEIMListenerConference#onReceiveEvent(EIMEventConference)
     */
    void invite(final Set usersUid, final IMessage invitation) throws NullPointerException, IllegalArgumentException, EIMExceptionConferencePermission, EIMExceptionNet;

    /**
     * Disconnects conference. Sends the to all participants message about disconnection.
     */
    void disconnectConference();

    /**
     * Sends the message to all conference participants.
     *
     * @param message The sending message.
     * @throws IllegalArgumentException         if message is singleton.
     * @throws IllegalArgumentException         if message.uidReceiver != {@link #getUid}.
     * @throws IllegalStateException            if the state is inter or closed.
     * @throws EIMExceptionConference if was no permission.
     * @throws EIMExceptionNet            by IO error.
     */
    void sendMessage(final IMessage message) throws NullPointerException,
                                                    IllegalArgumentException,
                                                    IllegalStateException,
                                                    EIMExceptionConference,
                                                    EIMExceptionNet;
}

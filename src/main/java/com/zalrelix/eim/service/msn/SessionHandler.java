/*
 * Declares what a logged-in service session offers: its settings, roster and contact list; sending
 * commands and messages; editing contact lists and groups; finding switchboard sessions; listener
 * registration for each event kind; and picture exchange. The default methods at the end add no
 * behaviour. Each forwards straight to one abstract member under another name, so an
 * implementation needs only the abstract ones.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.service.msn.error.ProtocolException;
import com.zalrelix.eim.service.listener.ActivityListener;
import com.zalrelix.eim.service.listener.CompositeListener;
import com.zalrelix.eim.service.listener.ErrorListener;
import com.zalrelix.eim.service.listener.MessageListener;
import com.zalrelix.eim.service.listener.SessionListener;
import com.zalrelix.eim.service.listener.StatusListener;
import com.zalrelix.eim.service.listener.TransferListener;
import com.zalrelix.eim.service.message.Event;
import com.zalrelix.eim.service.msnslp.session.SessionManager;
import com.zalrelix.eim.service.session.RequestCommand;

public interface SessionHandler {
    /**
     * Get the opaque data associated with this session.
     *
     * @return opaque data object
     */
    Object getUserData();

    /**
     * Set the opaque data associated with this session.
     *
     * @param opaque the opaque data object
     */
    void setUserData(Object opaque);

    /**
     * Roles are set and read as a whole array, while getRole returns a single Endpoint, which
     * BaseSwitchboard passes to every command it builds.
     */
    Endpoint[] getRoles();

    void setRoles(Endpoint[] roles);

    UserSettings getChannel();

    ContactRoster getGroup();

    ConnectionInfo getContactList();

    Endpoint getRole();

    ConnectionProvider getConnector();

    ConnectionProvider getSecondaryConnector();

    void connect(IPropertiesConnection connection, ConnectionSettings settings);

    /** Logs out: OUT, then the server closes. */
    void logout();

    /**
     * Takes a wait flag and returns a boolean, while sendNotice returns nothing; the defaults
     * sendCommand and addResponse(RequestCommand) both use sendNotice.
     */
    boolean sendRequest(RequestCommand command, boolean wait);

    void sendNotice(RequestCommand command);

    void sendMessage(ConferenceId channel, boolean wait);

    Session[] getParticipants();

    Session findParticipant(ConferenceId channel);

    void handleEvent(CompositeListener listener);

    void removeEvent(CompositeListener listener);

    void removeNotification(ErrorListener listener);

    void addNotification(ErrorListener listener);

    void removeAlert(ActivityListener listener);

    void addAlert(ActivityListener listener);

    void addAction(SessionListener listener);

    void removeAction(SessionListener listener);

    void addRequest(MessageListener listener);

    void removeRequest(MessageListener listener);

    void removeResponse(StatusListener listener);

    void addResponse(StatusListener listener);

    void addStatus(TransferListener listener);

    void removeStatus(TransferListener listener);

    void sendText(EmailAddress contact, String text);

    void sendEvent(EmailAddress contact, Event message);

    void setContactProperty(EmailAddress contact, ListType list, String value);

    void addGroup(String name);

    void removeGroup(String groupId);

    void renameGroup(String groupId, String name);

    void addToList(ContactListType list, EmailAddress contact, String nickname, String state);

    void addToGroup(EmailAddress contact, String uid, String groupId);

    void removeFromList(ContactListType list, EmailAddress contact, String uid, String groupId);

    void fetchPicture(SessionEndpoint picture, FileTransferListener listener) throws ProtocolException;

    SessionManager getMessageSink();

    void startSession();

    void setPicture(PictureData image);

    /** The same members under the names the commands, messages and the service use. */
    default ContactRoster getContactGroupStore() {
        return getGroup();
    }

    default UserSettings getRoster() {
        return getChannel();
    }

    default SessionManager getSessionManager() {
        return getMessageSink();
    }

    /**
     * Returns the same object as getSessionManager, since both forward to getMessageSink.
     */
    default SessionManager getLoginState() {
        return getMessageSink();
    }

    default void sendCommand(RequestCommand command) {
        sendNotice(command);
    }

    /**
     * Same as handleEvent; removeEventHandler pairs with it through removeEvent.
     */
    default void setEventHandler(CompositeListener listener) {
        handleEvent(listener);
    }

    default void removeEventHandler(CompositeListener listener) {
        removeEvent(listener);
    }

    /**
     * addListener and removeListener forward to addAction and removeAction for SessionListener
     * instances from the listener package.
     */
    default void addListener(SessionListener listener) {
        addAction(listener);
    }

    default void removeListener(SessionListener listener) {
        removeAction(listener);
    }

    default void addMessageListener(MessageListener listener) {
        addRequest(listener);
    }

    default void removeMessageListener(MessageListener listener) {
        removeRequest(listener);
    }

    /**
     * Overloads addResponse(StatusListener). A RequestCommand argument is sent through sendNotice,
     * while a StatusListener is registered, so the argument's static type decides which happens.
     */
    default void addResponse(RequestCommand command) {
        sendNotice(command);
    }

    /**
     * Likewise overloads addNotification(ErrorListener); a PictureData argument becomes the
     * session picture through setPicture.
     */
    default void addNotification(PictureData image) {
        setPicture(image);
    }
}

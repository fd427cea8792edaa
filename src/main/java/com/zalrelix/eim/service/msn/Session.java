package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.session.RequestCommand;
import com.zalrelix.eim.service.message.Message;

/**
 * Represents a connected session with a user profile.
 */
public interface Session {
	
	/**
	 * Get the connection that this session is using.
	 * @return the underlying connection
	 */
	public SessionHandler getConnection();
	
	/**
	 * Gets the contact roster used by this session. 
	 */
	public ConferenceId getRoster();
	
	/**
	 * @param rosterName the roster to set
	 * @see #getRoster()
	 */
	public void setRoster(ConferenceId rosterName);
	
	/**
	 * Close the current session, and disconnect 
	 * from the server.
	 */
	public void disconnect();
	
	/**
	 * Whether this connection is established
	 * @return true if connected, false otherwise
	 */
	public boolean isConnected();
	
	/**
	 * Get the connection info of this session.
	 * @return the connection info for this session
	 */
	public ConnectionInfo getConnectionInfo();
	
	/**
	 * Get the connection settings used for obtaining
	 * this session.
	 * @return the settings that were used
	 */
	public ConnectionProvider getSettings();
	/**
	 * Returns the same ConnectionProvider type as getSettings().
	 */
	public ConnectionProvider getProfile();

	public void sync();
	
	/**
	 * Get the current state for the session
	 * @return the session state.
	 */
	public int getSessionState();
	
	/**
	 * Contacts and groups are returned as arrays.
	 */
	public ContactEntry[] getContacts();
	/**
	 * Contacts are looked up by parsed EmailAddress, not by raw string.
	 */
	public boolean containsContact(EmailAddress email);
	public void removeContact(EmailAddress emailAddress);
	public SessionContext[] getGroups();
	public void addGroup(String groupName);
	/**
	 * The add operations return a boolean result; the matching remove operations return nothing.
	 */
	public boolean addToList(Message specs, boolean followRedirect);
	public void removeFromList(Message specs);
	public boolean addMember(RequestCommand specs, boolean followRedirect);
	public void removeMember(RequestCommand specs);

	/** Sending under the names the service and the P2P sessions use. */
	default boolean send(Message message, boolean wait) {
		return addToList(message, wait);
	}

	default void send(Message message) {
		removeFromList(message);
	}

	default void sendEvent(Message message) {
		removeFromList(message);
	}

	default void sendUpdate(Message message) {
		removeFromList(message);
	}

	default void sendAnnouncement(Message message) {
		removeFromList(message);
	}

	default void handleEvent(Message message) {
		removeFromList(message);
	}

	default void sendText(String text) {
		addGroup(text);
	}
}

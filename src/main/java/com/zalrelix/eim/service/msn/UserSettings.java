/*
 * Settings and state of the signed-in user: presence, display name, credentials, login flags,
 * server and proxy endpoints, and profile fields. The default methods only forward under other
 * names to getContact, getDisplayName and getAttributes from ContactRecord, or to getServer and
 * setServer.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.util.bytes.Uuid;

public interface UserSettings extends ContactRecord {
	public SessionHandler getProfile();
	
	public boolean isSignedIn();
	public PresenceStatus getPresence2();
	
	public void setPresence(PresenceStatus status);
	public void setDisplayName(String displayName);
	public void setListener(ContactFlags contactFlags);
	public void setStatus(PresenceStatus presenceStatus);
	public void setCredentials(ListType passport, String userName);
	
	public boolean isAutoLogin();
	public void setAutoLogin(boolean b);
	public boolean isRememberPassword();
	public void setRememberPassword(boolean b);
	public void setServer(SessionEndpoint server);
	public void setProxy(SessionEndpoint proxy);
	
	public void setUid(String uid);
	public SessionEndpoint getServer();
	public void setUserAgent(String userAgent);
	public String getDisplayNameText();
	public void setPassword(String password);
	
	public void setProfile(String password, String info, String auth, Uuid iDENTIFIER);

	/** The display name. */
	public String getName();
	public void setField(ListType field, String value);
	public void setStatusMessage(String text);
	public void setAllowAll(boolean allow);
	public void setShowAll(boolean show);

	default EmailAddress getLocalAddress() {
		return getContact();
	}

	default String getNickname() {
		return getDisplayName();
	}

	/**
	 * This and getProfileFields both return the same getAttributes result.
	 */
	default ContactLookup getContactListStore() {
		return getAttributes();
	}

	default ContactLookup getProfileFields() {
		return getAttributes();
	}

	/**
	 * Avatar and session endpoint share the server field. setAvatar calls setServer, so it changes
	 * what getServer, getAvatar and getSessionEndpoint return.
	 */
	default SessionEndpoint getAvatar() {
		return getServer();
	}

	default void setAvatar(SessionEndpoint picture) {
		setServer(picture);
	}

	default SessionEndpoint getSessionEndpoint() {
		return getServer();
	}

	default void setNick(String name) {
		setDisplayName(name);
	}
}

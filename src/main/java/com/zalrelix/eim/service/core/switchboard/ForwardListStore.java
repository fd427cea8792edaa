/*
 * Holds the signed-in user's account, name, personal message, status, flags, picture and login
 * options, and turns changes into notification-server commands sent through the Dispatcher. Three
 * status fields are kept apart: presence is the status asked for, status is the one confirmed
 * through statusChanged, and previousStatus is the confirmed one before that. Status and personal
 * message are sent only while signed in and are otherwise just stored. Name, privacy and prompt
 * changes are sent at once without that check. displayName changes only when setName is called.
 */
package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.service.msn.ContactFlags;
import com.zalrelix.eim.service.msn.ContactLookup;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.ListType;
import com.zalrelix.eim.service.msn.PresenceStatus;
import com.zalrelix.eim.service.msn.SessionEndpoint;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.msn.UserSettings;
import com.zalrelix.eim.service.protocol.command.ChangeStatusCommand;
import com.zalrelix.eim.service.protocol.command.SetPrivacyCommand;
import com.zalrelix.eim.service.protocol.command.SetPromptCommand;
import com.zalrelix.eim.service.protocol.command.SetPropertyCommand;
import com.zalrelix.eim.service.protocol.command.UserDataCommand;
import com.zalrelix.eim.util.bytes.Uuid;

/**
 * The signed-in user. Changes made while signed in go to the notification server at once (CHG,
 * UUX, PRP, BLP, GTC); before that they are kept for the login. Going OFFLINE logs out.
 */
public class ForwardListStore implements UserSettings {
	/**
	 * Both the command sender and the sign-in state come from this Dispatcher.
	 */
	private final Dispatcher handler;
	private final ContactListStore attributes = new ContactListStore();
	private EmailAddress account;
	private String displayName;
	private PresenceStatus status = PresenceStatus.OFFLINE;
	/**
	 * Starts equal to status (OFFLINE) and trails it by one confirmed change.
	 */
	private PresenceStatus previousStatus = status;
	private ContactFlags flags;
	private String password;
	/**
	 * The requested status; starts as ONLINE and is kept while not signed in.
	 */
	private PresenceStatus presence = PresenceStatus.ONLINE;
	private String statusMessage = "";
	private SessionEndpoint avatar;
	private boolean autoLogin;
	private boolean rememberPassword;

	public ForwardListStore(Dispatcher handler, EmailAddress account, String password) {
		this.handler = handler;
		this.password = password;
		this.account = account;
		// Until a name is set, the account address serves as the display name.
		this.displayName = account.getAddress();
		this.flags = ContactFlags.fromBits(0);
	}

	public EmailAddress getContact() {
		return account;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The status the server confirmed. */
	public PresenceStatus getStatus() {
		return status;
	}

	/** The server confirmed a status (CHG reply). */
	public void statusChanged(PresenceStatus status) {
		// E.g. confirming OFFLINE and then ONLINE leaves status ONLINE and previousStatus OFFLINE.
		previousStatus = this.status;
		this.status = status;
	}

	public String getPersonalMessage() {
		return statusMessage;
	}

	public PresenceStatus getPresence() {
		// Returns previousStatus, not presence; getPresence2 gives the requested status.
		return previousStatus;
	}

	public ContactFlags getFlags() {
		return flags;
	}

	public ContactLookup getAttributes() {
		return attributes;
	}

	public SessionHandler getProfile() {
		return handler;
	}

	String getPassword() {
		return password;
	}

	public boolean isSignedIn() {
		return handler.isSignedIn();
	}

	public PresenceStatus getPresence2() {
		return presence;
	}

	public void setPresence(PresenceStatus status) {
		this.presence = status;
	}

	/** Sends the new status; OFFLINE logs out instead, as CHG cannot carry it. */
	public void setStatus(PresenceStatus status) {
		if (status == PresenceStatus.OFFLINE) {
			// presence keeps its old value, so a later setServer re-sends the last non-offline
			// status.
			handler.logout();
			return;
		}
		presence = status;
		if (isSignedIn()) {
			// The CHG carries the flags and the current picture; avatar is null until setServer is
			// called.
			ChangeStatusCommand command = new ChangeStatusCommand(handler.getRole());
			command.setStatus(status);
			command.setMode(getFlags());
			command.setUri(avatar);
			handler.sendNotice(command);
		}
	}

	public void setStatusMessage(String text) {
		// Null becomes an empty string, so the getters and the UUX never get null.
		statusMessage = text == null ? "" : text;
		if (isSignedIn()) {
			UserDataCommand command = new UserDataCommand(handler.getRole());
			command.setPersonalStatus(statusMessage);
			handler.sendNotice(command);
		}
	}

	/** The personal message. */
	public String getDisplayNameText() {
		return statusMessage;
	}

	public String getName() {
		return displayName;
	}

	/** The display name the server confirmed. */
	public void setName(String name) {
		displayName = name;
	}

	public void setNickname(String name) {
		setName(name);
	}

	public void setDisplayName(String name) {
		// Sends the name as the FORWARD_LIST property; displayName itself stays the same until
		// setName is called.
		setField(ListType.FORWARD_LIST, name);
	}

	/**
	 * Sent at once, whether signed in or not.
	 */
	public void setField(ListType field, String value) {
		SetPropertyCommand command = new SetPropertyCommand(handler.getRole());
		command.setProperty(field);
		command.setEncodedValue(value);
		handler.sendNotice(command);
	}

	/** True: only the allow list may see and talk to the user (BLP BL); false: all but the block list (AL). */
	public void setAllowAll(boolean allowListMode) {
		SetPrivacyCommand command = new SetPrivacyCommand(handler.getRole());
		// The flag given to setBlockListMode is the allow-list mode, so true means only the allow
		// list.
		command.setBlockListMode(allowListMode);
		handler.sendNotice(command);
	}

	public void setShowAll(boolean show) {
		SetPromptCommand command = new SetPromptCommand(handler.getRole());
		command.setPrompt(show);
		handler.sendNotice(command);
	}

	public void setListener(ContactFlags flags) {
		this.flags = flags;
	}

	public void setCredentials(ListType passport, String userName) {
		// Only userName is read; it replaces the account.
		account = EmailAddress.parse(userName);
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean b) {
		autoLogin = b;
	}

	public boolean isRememberPassword() {
		return rememberPassword;
	}

	public void setRememberPassword(boolean b) {
		rememberPassword = b;
	}

	/** The MSN object of the own picture; sent with the status when signed in. */
	public void setServer(SessionEndpoint picture) {
		avatar = picture;
		if (isSignedIn()) {
			// Re-sends the requested status so the CHG carries the new picture. If setPresence had
			// stored OFFLINE, this logs out instead.
			setStatus(presence);
		}
	}

	public void setProxy(SessionEndpoint proxy) {
	}

	public void setUid(String uid) {
	}

	public SessionEndpoint getServer() {
		return avatar;
	}

	public void setUserAgent(String userAgent) {
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProfile(String password, String info, String auth, Uuid id) {
		// Only the password is stored; the other arguments are not read.
		setPassword(password);
	}
}

/*
 * A contact roster of groups and contacts, with lookups by uid, address or list, tied to its
 * session handler. The default methods only forward to getProfile and getContact under other
 * names.
 */
package com.zalrelix.eim.service.msn;

import java.util.List;

public interface ContactRoster {
	
	public SessionHandler getProfile();
	public String getDisplayName();
	public ContactGroup[] getGroups();
	public ContactGroup getGroup(String name);
	public ContactGroup getDefaultGroup();
	public List getContacts();
	public ContactEntry findContact(String uid);
	public ContactEntry getContact(EmailAddress emailAddr);
	public List getContactsByList(ContactListType listType);
	public boolean isLoaded();

	/** The handler, under the names the listeners and sessions use. */
	default SessionHandler getConnectionInfo() {
		return getProfile();
	}

	default SessionHandler getHandler() {
		return getProfile();
	}

	/**
	 * This overloads findContact(String), so a bare null argument is ambiguous and needs a cast.
	 */
	default ContactEntry findContact(EmailAddress address) {
		return getContact(address);
	}
}

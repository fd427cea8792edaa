package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactGroup;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.ContactRoster;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.SessionHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts and groups of the signed-in user, as the server lists them after SYN, with the
 * counts the SYN reply announced (groups including the default group, and contacts) and the
 * counts received so far.
 */
public class ContactGroupStore implements ContactRoster {
	private final SessionHandler handler;
	private final Map<String, ContactEntry> contacts = new LinkedHashMap<String, ContactEntry>();
	private final Map<String, ContactGroup> groups = new LinkedHashMap<String, ContactGroup>();
	private final MsnGroup defaultGroup;
	private String name;
	private int expectedGroups = -1;
	private int expectedContacts = -1;

	public ContactGroupStore(SessionHandler handler) {
		this.handler = handler;
		this.defaultGroup = new MsnGroup(this, true);
		defaultGroup.setGroupId("0");
	}

	public SessionHandler getProfile() {
		return handler;
	}

	public String getDisplayName() {
		return handler.getChannel().getDisplayName();
	}

	public synchronized ContactGroup[] getGroups() {
		return groups.values().toArray(new ContactGroup[groups.size()]);
	}

	/** The group with this server id; null for an unknown or null id. */
	public synchronized ContactGroup getGroup(String id) {
		return id == null ? null : groups.get(id);
	}

	public ContactGroup getDefaultGroup() {
		return defaultGroup;
	}

	public synchronized void addGroup(MsnGroup group) {
		groups.put(group.getNickname(), group);
	}

	public synchronized void removeGroup(ContactGroup group) {
		groups.remove(group.getNickname());
	}

	public synchronized List getContacts() {
		return new ArrayList<ContactEntry>(contacts.values());
	}

	/** The contact with this server id (or address, before the server gave one). */
	public synchronized ContactEntry findContact(String uid) {
		for (ContactEntry contact : contacts.values()) {
			if (uid != null && uid.equals(contact.getUid())) {
				return contact;
			}
		}
		return null;
	}

	public ContactEntry getContactByName(String uid) {
		return findContact(uid);
	}

	/** The contact with this address; null for null, such as the mail sender "Hotmail". */
	public synchronized ContactEntry getContact(EmailAddress address) {
		return address == null ? null : contacts.get(address.getAddress());
	}

	public synchronized void addContact(MsnContact contact) {
		contacts.put(contact.getContact().getAddress(), contact);
	}

	public synchronized void removeContact(MsnContact contact) {
		contacts.remove(contact.getContact().getAddress());
		for (ContactGroup group : contact.getGroups()) {
			contact.detachGroup(group);
		}
	}

	public synchronized List getContactsByList(ContactListType type) {
		List<ContactEntry> out = new ArrayList<ContactEntry>();
		for (ContactEntry contact : contacts.values()) {
			if (contact.isInList(type)) {
				out.add(contact);
			}
		}
		return out;
	}

	public synchronized boolean isLoaded() {
		return getReceivedCount() == getExpectedCount() && getReceivedMemberCount() == getExpectedMemberCount();
	}

	/** The list version of the SYN reply. */
	public String getCurrentName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The number of groups the SYN reply announced, the default group included. */
	public void setPort(int groups) {
		this.expectedGroups = groups;
	}

	/** The number of contacts the SYN reply announced. */
	public void setServerIndex(int contacts) {
		this.expectedContacts = contacts;
	}

	public int getExpectedCount() {
		return expectedGroups;
	}

	public synchronized int getReceivedCount() {
		return groups.size() + 1;
	}

	public int getLoadedCount() {
		return getReceivedCount();
	}

	public int getExpectedMemberCount() {
		return expectedContacts;
	}

	public synchronized int getReceivedMemberCount() {
		return contacts.size();
	}

	public int getSyncedCount() {
		return getReceivedMemberCount();
	}

	public int getTotalCount() {
		return getExpectedMemberCount();
	}
}

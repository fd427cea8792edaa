package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactGroup;
import com.zalrelix.eim.service.msn.ContactRoster;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A group in the contact list.
 */
public class MsnGroup implements ContactGroup {

	/**
	 * Roster that owns this group.
	 */
	private final ContactRoster account;

	/**
	 * Identifier of the group.
	 */
	private String groupId;

	/**
	 * Name of the group.
	 */
	private String groupName;

	/**
	 * Members of the group.
	 */
	private final Set members = new LinkedHashSet();

	/**
	 * Whether this group contains any contacts.
	 */
	private final boolean owned;

	/**
	 * Creates a new group.
	 * 
	 * @param roster Account that owns this group.
	 */
	public MsnGroup(ContactRoster roster) {
		// A group made this way reports isEmpty() as false whatever members it holds.
		this(roster, false);
	}

	/**
	 * Creates a new group.
	 * 
	 * @param roster Account that owns this group.
	 * @param empty Whether or not this group contains any contacts.
	 */
	public MsnGroup(ContactRoster roster, boolean empty) {
		account = roster;
		owned = empty;
	}

	/**
	 * @see com.zalrelix.eim.service.msn.ContactGroup#getGroupInfo()
	 */
	public ContactRoster getGroupInfo() {
		return account;
	}

	/**
	 * @see com.zalrelix.eim.service.msn.ContactGroup#isEmpty()
	 */
	public boolean isEmpty() {
		// This returns the flag fixed at construction, not whether the member set is empty.
		return owned;
	}

	/**
	 * @see com.zalrelix.eim.service.msn.ContactGroup#getNickname()
	 */
	public String getNickname() {
		// The nickname of a group is its identifier; the display name is returned by getLabel().
		return groupId;
	}

	/**
	 * @see com.zalrelix.eim.service.msn.ContactGroup#getLabel()
	 */
	public String getLabel() {
		return groupName;
	}

	/**
	 * @see com.zalrelix.eim.service.msn.ContactGroup#getMembers()
	 */
	public ContactEntry[] getMembers() {
		// A copy is taken under the lock, so callers can iterate it while members are added or
		// removed.
		ContactEntry[] out = null;
		synchronized (members) {
			out = new ContactEntry[members.size()];
			members.toArray(out);
		}

		return out;
	}

	/**
	 * @see com.zalrelix.eim.service.msn.ContactGroup#containsMember(com.zalrelix.eim.service.msn.ContactEntry)
	 */
	public boolean containsMember(ContactEntry contact) {
		boolean out;
		synchronized (members) {
			out = members.contains(contact);
		}

		return out;
	}

	/**
	 * Sets the group identifier.
	 * 
	 * @param id New ID.
	 */
	public void setGroupId(String id) {
		groupId = id;
	}

	/**
	 * Sets the name of the group.
	 * 
	 * @param name New name.
	 */
	public void setGroupName(String name) {
		groupName = name;
	}

	/**
	 * Adds a member to the group.
	 * 
	 * @param contactId ID of the contact to be added.
	 * @see #attachMember(ContactEntry)
	 */
	public void addMember(String contactId) {
		// An ID the roster cannot resolve is ignored and nothing is added.
		ContactEntry entry = getGroupInfo().findContact(contactId);
		if (entry != null) {
			attachMember(entry);
		}
	}

	/**
	 * Removes a member from the group.
	 * 
	 * @param contactId ID of the contact to be removed.
	 * @see #detachMember(ContactEntry)
	 */
	public void removeMember(String contactId) {
		ContactEntry entry = getGroupInfo().findContact(contactId);
		if (entry != null) {
			detachMember(entry);
		}
	}

	/**
	 * Removes all members from the group.
	 */
	public void clearMembers() {
		// This works on a snapshot, because detachMember removes from the set that would otherwise
		// be iterated.
		ContactEntry[] list = getMembers();
		for (int i = 0; i < list.length; i++) {
			detachMember(list[i]);
		}
	}

	/**
	 * Assigns a contact to the group.
	 * 
	 * @param contact Contact to be added.
	 */
	void attachMember(ContactEntry contact) {
		// The member is added before the contact is called back. Its attachGroup then sees
		// containsMember true and stops, instead of calling back here forever.
		synchronized (members) {
			members.add(contact);
		}
		if (contact.isInGroup(this) == false) {
			((MsnContact) contact).attachGroup(this);
		}
	}

	/**
	 * Removes a contact from the group.
	 * 
	 * @param contact Contact to be removed.
	 */
	void detachMember(ContactEntry contact) {
		// Removal happens first, so the contact's detachGroup finds the member gone and does not
		// call back.
		boolean removed;
		synchronized (members) {
			removed = members.remove(contact);
		}
		if (removed == true && contact.isInGroup(this)) {
			((MsnContact) contact).detachGroup(this);
		}
	}

	//
	// Reserved methods
	//

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MsnGroup)) {
			return false;
		}

		MsnGroup group = (MsnGroup) obj;
		if (owned != group.owned) {
			return false;
		}

		if (groupId == null ? group.groupId != null : !groupId.equals(group.groupId)) {
			return false;
		}

		// The name and members are not compared. Groups match on the owned flag, the ID and the
		// roster.
		return (account == null ? group.account == null : account.equals(group.account));
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the ID is hashed, which agrees with equals. Changing the ID while the group sits in
		// a contact's group set leaves it in the wrong hash bucket.
		return (groupId == null ? 0 : groupId.hashCode());
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "IMsnGroup: " + "[GroupId] " + groupId + " [GroupName] " + groupName;
	}
}

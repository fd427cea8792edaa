package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactGroup;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.ContactRoster;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.ListType;
import com.zalrelix.eim.service.msn.SessionEndpoint;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * MSN implementation of a contact.
 */

public class MsnContact
	extends BaseContact
	implements ContactEntry
{
	/** Roster that owns this contact. */
	private final ContactRoster account;

	/** The Contact Identifier value. */
	private String id;

	/** Account Type */
	private int accountType;

	/** The List Number. */
	private int listNumber; 

	/** Groups that the contact is in. */
	private final Set groups = new LinkedHashSet();

	/** Public Group Name */
	private String personalMessage = "";

	/** Email */
	private String email = "";

	/** Presence */
	private SessionEndpoint presence = null;
	
	/**
	 * Constructs a new contact.
	 * 
	 * @param roster Owner of the contact.
	 */
	public MsnContact(ContactRoster roster) {
		// An account type of 0 means none has been set. setAccountType can never produce it.
		account = roster;
		accountType = 0;
	}

	/**
	 * Gets the roster that owns this contact.
	 * 
	 * @return Roster.
	 */
	public ContactRoster getRoster() {
		return account;
	}

	/**
	 * The Contact Identifier.
	 * 
	 * @return The Identifier of the contact.
	 */
	public String getUid() {
		return id;
	}

	/**
	 * Sets the Contact Identifier. 
	 * @param id ID for this contact.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Account Type
	 * 
	 * @return the Account Type of this contact.
	 */
	public int getAccountType() {
		// This returns the account type, not the list bitmask; the bitmask is returned by
		// getListNumber().
		return accountType;
	}

	/**
	 * Set the Account Type; only 1 and 32 are accepted.
	 * @param type the Account Type.
	 */
	public void setAccountType(int type) {
		// Any value other than 1 or 32 is logged and dropped, and the previous type is kept.
		if (type != 1 && type != 32) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MSN, "Invalid account type: " + type);
			return;
		}

		accountType = type;
	}

	/**
	 * Friendly Name from the Service.
	 * 
	 * @return the Friendly-Name of the contact. 
	 */
	public String getNickname() {
		return getAttributes().getValue(ListType.FRIENDLY_NAME);
	}

	/**
	 * Set Friendly Name of the Contact.
	 * @param name Friendly Name of the Contact
	 */
	public void setFriendlyName(String name) {
		((ContactListStore) getAttributes()).setValue(ListType.FRIENDLY_NAME, name);
	}

	/**
	 * The List Number
	 * 
	 * @return the List Number of the Contact
	 */
	public int getListNumber() {
		// This is the list-membership bitmask that setFlag and isInList work on.
		return listNumber;
	}

	/**
	 * Set the List Number of the Contact.
	 * @param flags The List Number
	 */
	public void setFlags(int flags) {
		listNumber = flags;
	}

	/**
	 * Sets the value of a flag indicating which list this contact is in.
	 * 
	 * @param whichList List to target.
	 * @param value Value of the flag to set.
	 */
	public void setFlag(ContactListType whichList, boolean value) {
		// Only the bits of the given list change. For example, 0b0101 with list 0b0100 cleared
		// becomes 0b0001, and set again becomes 0b0101.
		if (value == true) {
			listNumber |= whichList.getValue();
		}
		else {
			listNumber &= (~whichList.getValue());
		}
	}

	/**
	 * Determines whether the contact is on a list.
	 * 
	 * @param whichList List to query.
	 * @return <i>True<i> if contact is in the list.
	 */
	public boolean isInList(ContactListType whichList) {
		if (whichList == null) {
			return false;
		}

		// All of the list's bits must be present. A list whose value is 0 would always match.
		return ((listNumber & whichList.getValue()) == whichList.getValue());
	}

	/**
	 * @see com.zalrelix.eim.service.msn.ContactEntry#getGroups()
	 */
	public ContactGroup[] getGroups() {
		// The array is a copy taken under the lock, so later group changes do not affect it.
		synchronized (groups) {
			ContactGroup[] out = new ContactGroup[groups.size()];
			groups.toArray(out);
			return out;
		}
	}

	/**
	 * @see com.zalrelix.eim.service.msn.ContactEntry#isInGroup(com.zalrelix.eim.service.msn.ContactGroup)
	 */
	public boolean isInGroup(ContactGroup group) {
		synchronized (groups) {
			return groups.contains(group);
		}
	}

	/**
	 * Adds this contact to a group specified by an identifier.
	 * 
	 * @param groupId Identifier of the group.
	 */
	public void addGroup(String groupId) {
		// An ID the roster cannot resolve is ignored.
		ContactGroup group = getRoster().getGroup(groupId);
		if (group != null) {
			attachGroup(group);
		}
	}

	/**
	 * Removes a group from the list of groups this contact belongs to.
	 * 
	 * @param groupId Identifier of the group.
	 */
	public void removeGroup(String groupId) {
		ContactGroup group = getRoster().getGroup(groupId);
		if (group != null) {
			detachGroup(group);
		}
	}

	/**
	 * Assigns this contact to a group.
	 * 
	 * @param group Group to add.
	 */
	void attachGroup(ContactGroup group) {
		// The group is recorded before the group is called back. Its attachMember then sees
		// isInGroup true and stops the mutual calls.
		synchronized (groups) {
			groups.add(group);
		}
		if (group.containsMember(this) == false) {
			((MsnGroup) group).attachMember(this);
		}
	}

	/**
	 * Removes a group from the list of groups this contact belongs to.
	 * 
	 * @param group Group to remove.
	 */
	void detachGroup(ContactGroup group) {
		// The group is removed first, so the group's detachMember finds it gone and does not call
		// back.
		boolean removed;
		synchronized (groups) {
			removed = groups.remove(group);
		}
		if (removed && group.containsMember(this)) {
			((MsnGroup) group).detachMember(this);
		}
	}

	/**
	 * Personal Group Name 
	 * @return Personal Group name.
	 */
	public String getGroupName() {
		return personalMessage;
	}

	/**
	 * Set the Personal Group Name
	 */
	public void setPersonalMessage(String personalMessage) {
		this.personalMessage = personalMessage;
	}

	/**
	 * The Contact Email address.
	 * 
	 * @return Email of the Contact.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Set the Contact Email address.
	 * @param email the Contact Email address.
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Gets the Status of the Contact.
	 * 
	 * @return the Contact Presence status.
	 */
	public SessionEndpoint getMsnObject() {
		return presence;
	}


	/**
	 * Set the Presence of the Contact.
	 * 
	 * @param presence Presence for this contact.
	 */
	public void setPresence(SessionEndpoint presence) {
		// The field is left untouched when the new presence is the same object or equals the
		// current one. Null always clears it.
		if (presence != this.presence) {
			if (presence != null) {
				//
				// Only replace if they're different.
				//
				 if ( !presence.equals(this.presence) )
					this.presence = presence;
			}
			else {
				this.presence = presence;
			}
		}
	}

	/**
	 * Sets the address and, if no identifier is set yet, uses it as the identifier.
	 * 
	 * @see BaseContact#setContact(com.zalrelix.eim.service.msn.EmailAddress)
	 */
	@Override
	public void setContact(EmailAddress address) {
		super.setContact(address);

		// Only the first non-null address becomes the ID. Later addresses leave it alone, which
		// keeps equals and hashCode stable.
		if (address != null && id == null) {
			setId(address.getAddress());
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
		if (!(obj instanceof MsnContact)) {
			return false;
		}

		MsnContact entry = (MsnContact) obj;
		if (id == null ? entry.id != null : !id.equals(entry.id)) {
			return false;
		}

		// Contacts match on ID and roster only. Email, names and flags are not compared.
		return (account == null ? entry.account == null : account.equals(entry.account));
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the ID is hashed, which agrees with equals. Changing the ID while the contact is in
		// a group's member set leaves it in the wrong hash bucket.
		return (id == null ? 0 : id.hashCode());
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "IMsnContact: [ID]" + id + 
        " [Email] " + getContact() + 
        " [DisplayName] " + getDisplayName() + 
        " [FriendlyName] " + getNickname() + 
        " [Status] " + getStatus() + 
        " [ListNum] " + listNumber;
	}
}

package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/** 
 * Command class for the <code>ADD</code> method.
 * 
 * The ADD method adds an email address, handle and display name to
 * a contact list.
 * 
 */
public class AddContactCommand extends RequestCommand {
	/**
	 * Creates a new <code>ADD</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public AddContactCommand(Endpoint from) {
		super(from);
		setCommand("ADD");
	}
	
	/**
	 * Sets the contact list to which the contact must be added.
	 * The reverse list is not allowed.
	 * 
	 * @param list ListType
	 */
	public void setGroup(ContactListType list) {
		if (list == null) {
			throw new NullPointerException();
		}
		// Only REVERSE is refused. Every other list type is written by its code.
		if (list == ContactListType.REVERSE) {
			throw new IllegalArgumentException(list.toString());
		}
		// Arguments are list at 0, contact at 1, handle at 2 and display name at 3.
		setArgument(0, list.getCode());
	}
	
	/**
	 * Sets the email address of the contact to add.
	 * 
	 * @param contactId the contact identifier
	 */
	public void setContact(EmailAddress contactId) {
		setArgument(1, contactId.toString());
	}
	
	/**
	 * Sets the handle for the contact.
	 * 
	 * @param instanceId the contact identifier
	 */
	public void setHandle(String instanceId) {
		setArgument(2, instanceId);
	}
	
	/**
	 * Sets the display name or nickname of the contact.
	 * If left null, ignores the display name identifier.
	 * 
	 * @param displayName the contact name
	 */
	public void setDisplayName(String displayName) {
		// A null name leaves argument 3 unset, or keeps an earlier value.
		if (displayName != null) {
			setArgument(3, displayName);
		}
	}

}

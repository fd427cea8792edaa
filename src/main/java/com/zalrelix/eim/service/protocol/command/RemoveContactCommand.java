package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>REM</code> method, which removes a contact
 * from a contact list.
 * 
 */
public class RemoveContactCommand extends RequestCommand {

	/**
	 * Creates a new <code>REM</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public RemoveContactCommand(Endpoint from) {
		super(from);
		setCommand("REM");
	}
	
	/**
	 * Sets the contact list from which the contact must be removed.
	 * The reverse list is not allowed.
	 * 
	 * @param list contact list code
	 */
	public void setGroup(ContactListType list) {
		if (list == null) {
			throw new NullPointerException();
		}
		// Only REVERSE is refused. Every other list type is written by its code.
		if (list == ContactListType.REVERSE) {
			throw new IllegalArgumentException(list.toString());
		}
		setArgument(0, list.getCode());
	}
	
	/**
	 * Sets the email address of the contact to remove.
	 * 
	 * @param contactId the contact identifier
	 */
	public void setContact(EmailAddress contactId) {
		// setContact and setHandle both write argument 1, so whichever is called last wins.
		setArgument(1, contactId.toString());
	}
	
	/**
	 * Sets the handle of the contact to remove.
	 * 
	 * @param instanceId the contact identifier
	 */
	public void setHandle(String instanceId) {
		setArgument(1, instanceId);
	}
	
	/**
	 * Sets the display name or nickname of the contact to remove.
	 * If left null, ignores the displayName identifier.
	 * 
	 * @param displayName the contact name
	 */
	public void setDisplayName(String displayName) {
		// A null name leaves any earlier argument 2 in place.
		if (displayName != null) {
			setArgument(2, displayName);
		}
	}

}

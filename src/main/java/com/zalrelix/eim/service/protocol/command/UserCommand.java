package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>USR</code> method with a contact and
 * display name.
 * 
 */
public class UserCommand extends RequestCommand {

	/**
	 * Creates a new <code>USR</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public UserCommand(Endpoint from) {
		super(from);
		setCommand("USR");
	}
	
	public void setContact(EmailAddress contactId) {
		// Uses toString() of the address, while AuthCommand uses getAddress().
		setArgument(0, contactId.toString());
	}

	public void setDisplayName(String displayName) {
		// The display name is written unencoded.
		setArgument(1, displayName);
	}

}

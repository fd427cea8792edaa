package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Initiates user authentication with the server.
 * 
 */
public class AuthCommand extends RequestCommand {

	/**
	 * Creates a new <code>USR</code> command instance, sending from the specified
	 * endpoint. Uses <code>SSO</code> when the endpoint supports it, else
	 * <code>TWN</code>.
	 * 
	 * @param from the sending endpoint
	 */
	public AuthCommand(Endpoint from) {
		super(from);
		setCommand("USR");
		
		// A null endpoint falls back to TWN.
		if (from != null && from.isAtLeast(Endpoint.SSO_MIN)) {
			addArgument("SSO");
		} else {
			addArgument("TWN");
		}
		addArgument("I");
	}
	
	/**
	 * Sets the email address of the contact to authenticate.
	 * 
	 * @param contactId the contact identifier
	 */
	public void setContact(EmailAddress contactId) {
		setArgument(2, contactId.getAddress());
	}
	
	/**
	 * Returns the value of the third argument of this command.
	 * 
	 * @return the third argument
	 */
	public String getCredential() {
		// Reads argument 2, which setContact fills with the contact address.
		return getArgument(2);
	}
	
}

package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Sends the subsequent <code>USR</code> step with the authentication token.
 * 
 */
public class SsoUserCommand extends RequestCommand {

	/**
	 * Creates a new <code>USR</code> command instance, sending from the specified
	 * endpoint. Uses <code>SSO</code> when the endpoint supports it, else
	 * <code>TWN</code>.
	 * 
	 * @param from the sending endpoint
	 */
	public SsoUserCommand(Endpoint from) {
		super(from);
		setCommand("USR");
		
		// A null endpoint falls back to TWN, the same choice AuthCommand makes.
		if (from != null && from.isAtLeast(Endpoint.SSO_MIN)) {
			addArgument("SSO");
		} else {
			addArgument("TWN");
		}
		// S at argument 1, where AuthCommand has I, marks this as the step that carries the token.
		addArgument("S");
	}
	
	/**
	 * Sets the authentication token included in this command.
	 * 
	 * @param token the authentication token
	 */
	public void setToken(String token) {
		// The token goes in unencoded at argument 2.
		setArgument(2, token);
	}
	
	/**
	 * Returns the authentication token included in this command.
	 * 
	 * @return the authentication token
	 */
	public String getToken() {
		return getArgument(2);
	}
	
}

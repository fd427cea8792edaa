package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>XFR</code> method, which requests a
 * switchboard (<code>SB</code>) server.
 * 
 */
public class TransferCommand extends RequestCommand {
	
	/**
	 * Account and redirected stay only on this object and are never written as arguments.
	 */
	private ConferenceId account;
	private boolean redirected;

	/**
	 * Creates a new <code>XFR</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public TransferCommand(Endpoint from) {
		super(from);
		setCommand("XFR");
		// SB is always argument 0 and is fixed for every instance.
		addArgument("SB");
	}
	
	/**
	 * Returns the identifier for this command.
	 * 
	 * @return the identifier
	 */
	public ConferenceId getAccount() {
		return account;
	}
	
	/**
	 * Sets the identifier for this command.
	 * 
	 * @param account the identifier
	 */
	public void setAccount(ConferenceId account) {
		this.account = account;
	}
	
	/**
	 * Returns whether the accompanying ID is redirected.
	 * 
	 * @return whether the accompanying account is redirected
	 */
	public boolean isRedirected() {
		return redirected;
	}
	
	/**
	 * Sets whether the accompanying ID is redirected.
	 * 
	 * @param redirected whether this account is redirected
	 */
	public void setRedirected(boolean redirected) {
		// Defaults to false until set.
		this.redirected = redirected;
	}

}

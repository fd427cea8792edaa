package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>ANS</code> method, which answers an
 * incoming session with the contact, session ID and sequence number.
 * 
 */
public class AnswerCommand extends RequestCommand {
	
	/**
	 * Creates a new <code>ANS</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public AnswerCommand(Endpoint from) {
		super(from);
		setCommand("ANS");
	}
	
	public void setContact(EmailAddress contactId) {
		// Arguments are contact at 0, session ID at 1 and sequence at 2.
		setArgument(0, contactId.toString());
	}
	
	public void setSessionId(String sessionId) {
		setArgument(1, sessionId);
	}
	
	public void setSequence(int sequence) {
		// The sequence is written as decimal text.
		setArgument(2, String.valueOf(sequence));
	}
}

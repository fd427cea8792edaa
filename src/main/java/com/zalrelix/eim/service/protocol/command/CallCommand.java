package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.session.RequestCommand;
import com.zalrelix.eim.service.core.switchboard.BaseSwitchboard;
import com.zalrelix.eim.service.d.f.command.ErrorCommand;

/**
 * Command class for the <code>CAL</code> method, which invites a contact
 * into a switchboard session.
 * 
 */
public class CallCommand extends RequestCommand {

	/**
	 * Stays only on this object and is never written as an argument. It is null until setSession
	 * is called.
	 */
	private BaseSwitchboard session = null;
	
	/**
	 * Creates a new <code>CAL</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public CallCommand(Endpoint from) {
		super(from);
		setCommand("CAL");
	}
	
	public void setContact(EmailAddress contactId) {
		// The contact is the only wire argument of CAL.
		setArgument(0, contactId.toString());
	}
	
	public void setSession(BaseSwitchboard session) {
		this.session = session;
	}
	
	public BaseSwitchboard getSession() {
		return session;
	}

	/**
	 * A refused call (an error reply, 217 for a contact offline or blocking the user) closes a
	 * switchboard of two that the user is alone in; a conference stays.
	 */
	@Override
	protected void onReply(Connection owner, ReplyCommand reply) {
		if (reply instanceof ErrorCommand && session != null && session.getSessionState() == 0 && !session.isConnected()) {
			session.sync();
		}
	}
	
}

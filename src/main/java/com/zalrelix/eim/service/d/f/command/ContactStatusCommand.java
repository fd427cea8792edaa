/*
 * Marks the contact named in argument 0 as offline and fires a presence-changed event through the
 * dispatcher; unknown addresses are ignored.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactRoster;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.PresenceStatus;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class ContactStatusCommand extends ReplyCommand {

	public ContactStatusCommand(Endpoint context) {
		super(context);
	}

	/**
	 * Returning false tells the base class not to accept a length for this reply.
	 */
	@Override
	protected boolean allowsLength() {
		return false;
	}

	public EmailAddress getContact() {
		return EmailAddress.parse(getArgument(0));
	}

	/**
	 * With the extended format the status code comes from argument 2; without it the method
	 * returns 1.
	 */
	public int getStatusCode() {
		if (context.supports(Endpoint.EXTENDED_FORMAT)) {
			return NumberUtil.parseInt(getArgument(2));
		}
		return 1;
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		SessionHandler session = connection.getConfig();
		ContactRoster roster = session.getGroup();
		
		ContactEntry contactEntry = roster.getContact(getContact());
		if (null != contactEntry) {
			MsnContact contact = (MsnContact) contactEntry;
			// Whatever the arguments say, the contact ends up OFFLINE.
			contact.setStatus(PresenceStatus.OFFLINE);

			Dispatcher dispatcher = (Dispatcher) connection.getConfig();
			dispatcher.notifyPresenceChanged(contactEntry);
		}
	}
}

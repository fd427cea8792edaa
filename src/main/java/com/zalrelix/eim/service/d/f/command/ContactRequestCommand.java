/*
 * Handles a BYE on a switchboard. After the base processing, it finds each participant of the
 * owning switchboard whose address equals the one in the command and asks the Dispatcher to remove
 * it.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.core.switchboard.BaseSwitchboard;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

/**
 * BYE address: a participant left the switchboard.
 */
public class ContactRequestCommand extends ReplyCommand {
	public ContactRequestCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return false;
	}

	public EmailAddress getAddress() {
		return EmailAddress.parse(getArgument(0));
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		// The connection's owner must be a BaseSwitchboard here; the cast fails otherwise.
		BaseSwitchboard switchboard = (BaseSwitchboard) connection.getOwner();
		for (ContactEntry contact : switchboard.getContacts()) {
			// Parsed EmailAddress values are compared with equals; with no match the switchboard
			// is left unchanged.
			if (contact.getContact().equals(getAddress())) {
				((Dispatcher) connection.getConfig()).removeParticipant(switchboard, contact);
			}
		}
	}
}

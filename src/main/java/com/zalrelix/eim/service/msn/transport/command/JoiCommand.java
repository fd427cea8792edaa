/*
 * Handles a switchboard line announcing a contact. The address and URL-decoded name are read from
 * the arguments, starting at offset(). The contact is taken from the roster, or built from those
 * two values when the roster lacks it. The dispatcher then adds it as a participant of the
 * switchboard that owns the connection. Subclasses move the starting argument and pick the flag
 * passed with the participant.
 */
package com.zalrelix.eim.service.msn.transport.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.BaseSwitchboard;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.service.msn.ContactRoster;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

/**
 * JOI address name: a contact joined the switchboard.
 */
public class JoiCommand extends ReplyCommand {
	public JoiCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return false;
	}

	/**
	 * Index of the address argument, with the name at the next index; IroCommand returns 2 to step
	 * over its index and count fields.
	 */
	protected int offset() {
		return 0;
	}

	public EmailAddress getAddress() {
		return EmailAddress.parse(getArgument(offset()));
	}

	public String getName() {
		return StringCodecUtil.decodeURL(getArgument(offset() + 1));
	}

	/**
	 * Passed as the last argument of addParticipant; true here, false in IroCommand.
	 */
	protected boolean announce() {
		return true;
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		ContactRoster roster = connection.getConfig().getGroup();
		MsnContact contact = (MsnContact) roster.getContact(getAddress());
		// A contact missing from the roster gets a new MsnContact that carries only the line's
		// address and name.
		if (contact == null) {
			contact = new MsnContact(roster);
			contact.setContact(getAddress());
			contact.setName(getName());
		}
		((Dispatcher) connection.getConfig()).addParticipant((BaseSwitchboard) connection.getOwner(), contact, announce());
	}
}

/*
 * Applies a presence update to a contact already in the roster. Display name, flag bits, status
 * and session endpoint are read from positional arguments, whose indexes shift by one when the
 * endpoint supports the extended format. After updating the contact, process fires a
 * presence-changed event and then a contact-changed event.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.service.msn.ContactFlags;
import com.zalrelix.eim.service.msn.ContactRoster;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.PresenceStatus;
import com.zalrelix.eim.service.msn.SessionEndpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class ContactUpdateCommand extends ReplyCommand {

	public ContactUpdateCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return false;
	}

	public PresenceStatus getStatus() {
		return PresenceStatus.fromCode(getArgument(0));
	}

	/**
	 * The session endpoint is argument 5 in the extended format and argument 4 otherwise. When it
	 * is absent the result is null, and setPresence receives null.
	 */
	public SessionEndpoint getExtra() {
		String arg;
		if (context.supports(Endpoint.EXTENDED_FORMAT)) {
			arg = getArgument(5);
		}
		else {
			arg = getArgument(4);
		}
		if (arg != null) {
			return SessionEndpoint.fromString(StringCodecUtil.decodeURL(arg));
		}

		return null;
	}

	/**
	 * Extended layout: 0 status, 1 address, 2 flags, 3 name, 4 level, 5 endpoint. The basic layout
	 * has no flags argument, so name, level and endpoint each move down one.
	 */
	public String getDisplayName() {
		if (context.supports(Endpoint.EXTENDED_FORMAT)) {
			return StringCodecUtil.decodeURL(getArgument(3));
		}
		return StringCodecUtil.decodeURL(getArgument(2));
	}

	/**
	 * Without the extended format there is no flags argument, and 1 is returned.
	 */
	public int getFlags() {
		if (context.supports(Endpoint.EXTENDED_FORMAT)) {
			return NumberUtil.parseInt(getArgument(2));
		}
		return 1;
	}

	public EmailAddress getAddress() {
		return EmailAddress.parse(getArgument(1));
	}

	public int getLevel() {
		if (context.supports(Endpoint.EXTENDED_FORMAT)) {
			return NumberUtil.parseInt(getArgument(4));
		}
		return NumberUtil.parseInt(getArgument(3));
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		ContactRoster roster = connection.getConfig().getGroup();

		MsnContact contact = (MsnContact) roster.getContact(getAddress());
		if (null != contact) {
			contact.setName(getDisplayName());
			// The bits turned into ContactFlags come from the level argument, not from getFlags.
			contact.setFlags(ContactFlags.fromBits(getLevel()));

			contact.setStatus(getStatus());
			contact.setPresence(getExtra());

			Dispatcher dispatcher = (Dispatcher) connection.getConfig();
			// Presence listeners are told first, then general contact listeners.
			dispatcher.notifyPresenceChanged(contact);
			dispatcher = (Dispatcher) connection.getConfig();
			dispatcher.notifyContactChanged(contact);
		}
	}
}

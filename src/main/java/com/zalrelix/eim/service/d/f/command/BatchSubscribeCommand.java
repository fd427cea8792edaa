/*
 * When this reply is processed, sends the whole roster back over the same connection as
 * ContactDataCommand requests of at most 150 contacts each, each one sent asynchronously.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactRoster;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.msn.session.request.ContactDataCommand;

import java.io.IOException;
import java.util.List;

public class BatchSubscribeCommand extends ReplyCommand {

	/**
	 * Chunk size: 320 contacts go out as three commands holding 150, 150 and 20.
	 */
	private static final int MAX_CONTACTS_PER_CMD = 150;

	public BatchSubscribeCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		ContactRoster roster = connection.getConfig().getGroup();

		ContactDataCommand command;
		
		List<ContactEntry> contacts = roster.getContacts();
		for (int i = 0; i < contacts.size(); i += MAX_CONTACTS_PER_CMD) {
			command = new ContactDataCommand(context);
			// The end index is clamped so the last slice stops at the list size. With an empty
			// roster the loop body never runs and nothing is sent.
			int toIndex = i + MAX_CONTACTS_PER_CMD;
			if (toIndex > contacts.size()) {
				toIndex = contacts.size();
			}
			command.setContacts(contacts.subList(i, toIndex));

			connection.sendAsync(command);
		}
	}
}

/*
 * Handles a login reply that names an account key, a server index and a port. If the key matches
 * the store's current name, the dispatcher is told the groups are loaded. Otherwise the store
 * records the new key, port and server index. Both paths then send a ChangeStatusCommand built
 * from the user settings. When PREFIXED_ARGUMENTS is supported, they also send a UserDataCommand
 * with the display name text.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.core.switchboard.ContactGroupStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.msn.UserSettings;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.protocol.command.ChangeStatusCommand;
import com.zalrelix.eim.service.protocol.command.UserDataCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class LoginCommand extends ReplyCommand {

	public LoginCommand(Endpoint context) {
		super(context);
	}

	/**
	 * Before PREFIXED_ARGUMENTS the key is argument 0 alone. Afterwards it is arguments 0 and 1
	 * joined by one space, so "A" and "B" give "A B".
	 */
	public String getAccountKey() {
		if (context.isBefore(Endpoint.PREFIXED_ARGUMENTS)) {
			return getArgument(0);
		}
		return getArgument(0) + " " + getArgument(1);
	}

	/**
	 * Server index and port each move up one position in the prefixed layout, and a missing
	 * argument gives -1.
	 */
	public int getServerIndex() {
		String value;
		if (context.isBefore(Endpoint.PREFIXED_ARGUMENTS)) {
			value = getArgument(1);
		}
		else {
			value = getArgument(2);
		}

		if (null != value) {
			return NumberUtil.parseInt(value);
		}
		return -1;
	}

	public int getPort() {
		String value;
		if (context.isBefore(Endpoint.PREFIXED_ARGUMENTS)) {
			value = getArgument(2);
		}
		else {
			value = getArgument(3);
		}

		if (null != value) {
			return NumberUtil.parseInt(value);
		}
		return -1;
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		SessionHandler session = connection.getConfig();
		ContactGroupStore contacts = (ContactGroupStore) session.getGroup();

		String keyName = getAccountKey();
		if (keyName.equals(contacts.getCurrentName())) {
			Dispatcher dispatcher = (Dispatcher) session;
			dispatcher.notifyGroupsLoaded();
		}
		else {
			int port = getPort();
			// In the prefixed layout the stored port is one more than the argument: 5000 is stored
			// as 5001, and a missing port of -1 becomes 0.
			if (!context.isBefore(Endpoint.PREFIXED_ARGUMENTS)) {
				port += 1;
			}

			contacts.setName(keyName);
			contacts.setPort(port);
			contacts.setServerIndex(getServerIndex());
		}

		UserSettings account = session.getChannel();
		// The status command is sent whether or not the key matched.
		ChangeStatusCommand command = new ChangeStatusCommand(context);
		command.setStatus(account.getPresence2());
		command.setUri(account.getServer());
		command.setMode(account.getFlags());
		command.setEnabled(true);
		session.sendCommand(command);

		if (context.supports(Endpoint.PREFIXED_ARGUMENTS)) {
			UserDataCommand datax = new UserDataCommand(context);
			datax.setPersonalStatus(account.getDisplayNameText());
			session.sendCommand(datax);
		}
	}
}

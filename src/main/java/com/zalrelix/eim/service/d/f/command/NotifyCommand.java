/*
 * Answers this reply by sending an AuthCommand asynchronously for the account taken from the
 * connection's user settings.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.UserSettings;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.protocol.command.AuthCommand;

import java.io.IOException;

public class NotifyCommand extends ReplyCommand {

	public NotifyCommand(Endpoint context) {
		super(context);
	}

	/**
	 * Each getter returns the raw argument at its position without decoding, and argument 1 has no
	 * getter.
	 */
	public String getFirstArg() {
		return getArgument(0);
	}

	public String getThirdArg() {
		return getArgument(2);
	}

	public String getFourthArg() {
		return getArgument(3);
	}

	public String getFifthArg() {
		return getArgument(4);
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		UserSettings account = connection.getConfig().getChannel();

		AuthCommand command = new AuthCommand(context);
		command.setContact(account.getAccount());
		connection.sendAsync(command);
	}
}

/*
 * Handles the server's chosen protocol version. The first argument is parsed into an Endpoint and
 * stored on the dispatcher with setRole. It is then answered with a ClientVersionCommand, sent
 * asynchronously and addressed to the channel's contact.
 */
package com.zalrelix.eim.service.msn.transport.command;

import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.protocol.command.ClientVersionCommand;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

/**
 * VER n version CVR0: the protocol version the server chose; the client then sends CVR.
 */
public class VerCommand extends ReplyCommand {
	public VerCommand(Endpoint context) {
		super(context);
	}

	public Endpoint getVersion() {
		return Endpoint.fromString(getArgument(0));
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		Endpoint version = getVersion();
		// A null parse result ends processing with an IOException, so setRole and the reply run
		// only with a parsed version.
		if (version == null) {
			throw new IOException("No common protocol version: " + this);
		}
		((Dispatcher) connection.getConfig()).setRole(version);
		ClientVersionCommand command = new ClientVersionCommand(version);
		command.setContact(connection.getConfig().getChannel().getContact());
		connection.sendAsync(command);
	}
}

/*
 * Reply with a binary payload whose only effect is telling the dispatcher that the contact list
 * was cleared; the payload itself is not read.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

public class ClearCommand extends ReplyCommand {

	public ClearCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean hasBinaryPayload() {
		return true;
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		Dispatcher dispatcher = (Dispatcher) connection.getConfig();
		dispatcher.notifyContactsCleared();
	}
}

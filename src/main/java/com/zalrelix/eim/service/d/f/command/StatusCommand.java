/*
 * Handles the server's confirmation of a status change. The first argument is read as a presence
 * code and passed to the forward-list store of the connection's channel, and the dispatcher is
 * then told to report the owner's status.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.core.switchboard.ForwardListStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.PresenceStatus;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

/**
 * CHG status: the server took the user's new status.
 */
public class StatusCommand extends ReplyCommand {
	public StatusCommand(Endpoint context) {
		super(context);
	}

	public PresenceStatus getStatus() {
		return PresenceStatus.fromCode(getArgument(0));
	}

	@Override
	protected void process(Connection connection) throws IOException {
		// The base reply handling runs first, before the new status reaches the store and the
		// dispatcher.
		super.process(connection);
		((ForwardListStore) connection.getConfig().getChannel()).statusChanged(getStatus());
		((Dispatcher) connection.getConfig()).notifyOwnerStatus();
	}
}

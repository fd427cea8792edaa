/*
 * Handles the server's notice that a group was removed. The group id in the first argument is
 * looked up in the connection's group store. A found group is removed from the store, and the
 * dispatcher is notified with it.
 */
package com.zalrelix.eim.service.msn.transport.command;

import com.zalrelix.eim.service.core.switchboard.ContactGroupStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ContactGroup;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

/**
 * RMG n group: a group was removed.
 */
public class RmgCommand extends ReplyCommand {
	public RmgCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		ContactGroupStore store = (ContactGroupStore) connection.getConfig().getGroup();
		ContactGroup group = store.getGroup(getArgument(0));
		// An id the store does not know is ignored: nothing is removed and no notification is
		// sent.
		if (group != null) {
			store.removeGroup(group);
			((Dispatcher) connection.getConfig()).notifyGroupRemoved(group);
		}
	}
}

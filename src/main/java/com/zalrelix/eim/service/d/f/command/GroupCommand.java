/*
 * Handles a group announcement whose id and URL-encoded name swap argument positions depending on
 * GROUP_ID_IN_SECOND_ARG. A non-null id creates a new MsnGroup in the store and announces it. A
 * null id renames the store's default group instead. Afterwards, when the received group and
 * member counts both match the expected ones, the dispatcher is told the groups are loaded.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.ContactGroupStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnGroup;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

public class GroupCommand extends ReplyCommand {

	public GroupCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return false;
	}

	public String getGroupId() {
		if (context.supports(Endpoint.GROUP_ID_IN_SECOND_ARG)) {
			return getArgument(1);
		}

		// In the first-argument layout an id of "0" is returned as null, which process handles as
		// the default group.
		String arg = getArgument(0);
		if (arg.equals("0"))
			return null;

		return arg;
	}

	public String getGroupName() {
		if (context.supports(Endpoint.GROUP_ID_IN_SECOND_ARG)) {
			return StringCodecUtil.decodeURL(getArgument(0));
		}
		return StringCodecUtil.decodeURL(getArgument(1));
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		ContactGroupStore contacts = (ContactGroupStore) connection.getConfig().getGroup();
		String groupId = getGroupId();
		if (null != groupId) {
			MsnGroup group = new MsnGroup(contacts);
			group.setGroupId(groupId);
			group.setGroupName(getGroupName());
			contacts.addGroup(group);

			Dispatcher dispatcher = (Dispatcher) connection.getConfig();
			dispatcher.notifyGroupAdded(group);
		}
		else {
			// Only the name changes here, and no group-added event is sent for the default group.
			MsnGroup group = (MsnGroup) contacts.getDefaultGroup();
			group.setGroupName(getGroupName());
		}

		// Both counter pairs must match. Because this check runs after every group reply,
		// whichever reply makes the counts line up triggers the loaded event.
		if (contacts.getReceivedCount() == contacts.getExpectedCount() && contacts.getReceivedMemberCount() == contacts.getExpectedMemberCount()) {
			Dispatcher dispatcher = (Dispatcher) connection.getConfig();
			dispatcher.notifyGroupsLoaded();
		}
	}
}

/*
 * Adds a new group to the store from this reply's arguments and announces it through the
 * dispatcher. The content argument becomes the group id and the URL-decoded sender argument
 * becomes the group name.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.ContactGroupStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnGroup;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class MessageFromCommand extends ReplyCommand {

	public MessageFromCommand(Endpoint context) {
		super(context);
	}

	public int getMessageId() {
		return NumberUtil.parseInt(getArgument(0));
	}

	/**
	 * Before PREFIXED_ARGUMENTS the name is argument 1 and the content argument 2. Afterwards both
	 * move down to 0 and 1, so argument 0 serves as both the name and the value getMessageId
	 * parses.
	 */
	public String getSenderName() {
		if (context.isBefore(Endpoint.PREFIXED_ARGUMENTS)) {
			return StringCodecUtil.decodeURL(getArgument(1));
		}
		return StringCodecUtil.decodeURL(getArgument(0));
	}

	public String getContent() {
		if (context.isBefore(Endpoint.PREFIXED_ARGUMENTS)) {
			return getArgument(2);
		}
		return getArgument(1);
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		ContactGroupStore contacts = (ContactGroupStore) connection.getConfig().getGroup();

		MsnGroup group = new MsnGroup(contacts);
		group.setGroupId(getContent());
		group.setGroupName(getSenderName());

		// A new MsnGroup is added on every call, with no lookup for an existing id.
		contacts.addGroup(group);

		Dispatcher dispatcher = (Dispatcher) connection.getConfig();
		dispatcher.notifyGroupAdded(group);
	}
}

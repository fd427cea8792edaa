/*
 * Stores a remark of a given list type on the contact that a pending request refers to; argument 0
 * is the type and argument 1 the URL-encoded remark text. The contact is found by inspecting the
 * secondary connector's current target. Depending on the request's class, the contact comes from
 * that request's address, its target or its payload text. When a contact is found, its attribute
 * store receives the remark and the dispatcher reports the contact changed.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.ContactListStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ConnectionProvider;
import com.zalrelix.eim.service.msn.ConnectionTarget;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactRoster;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.ListType;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.Message;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

public class SetRemarkCommand extends ReplyCommand {

	public SetRemarkCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return false;
	}

	public ListType getTargetType() {
		return ListType.fromCode(getArgument(0));
	}

	public String getRemarkText() {
		return StringCodecUtil.decodeURL(getArgument(1));
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		SessionHandler session = connection.getConfig();
		ContactRoster roster = session.getGroup();
		ConnectionProvider channel = session.getSecondaryConnector();

		// the contact comes from the first pending request that is not a remark reply
		ContactEntry contact = null;
		ConnectionTarget cursor = channel.getConnection();
		// Each recognised request class ends the loop after its lookup. A request of any other
		// class also ends it, leaving no contact.
		while (cursor.isReady()) {
			Message request = cursor.getEndpoint();

			if (request instanceof SetRemarkCommand) {
				continue;
			}
			if (request instanceof ContactCreate) {
				contact = roster.getContact(((ContactCreate) request).getAddress());
				break;
			}
			if (request instanceof ChannelCommand) {
				EmailAddress address = ((ChannelCommand) request).getTarget();
				// A ChannelCommand without a target address falls back to a roster search by its
				// payload text.
				if (null == address) {
					contact = roster.findContact(((ChannelCommand) request).getPayloadText());
				}
				else {
					contact = roster.getContact(address);
				}
				break;
			}
			if (request instanceof PresenceCommand) {
				contact = roster.getContact(((PresenceCommand) request).getAddress());
				break;
			}
			break;
		}

		// Without a matching request the remark is dropped and no event fires.
		if (null != contact) {
			ContactListStore store = (ContactListStore) contact.getAttributes();
			store.setRemark(getTargetType(), getRemarkText());

			Dispatcher dispatcher = (Dispatcher) session;
			dispatcher.notifyContactChanged(contact);
		}
	}
}

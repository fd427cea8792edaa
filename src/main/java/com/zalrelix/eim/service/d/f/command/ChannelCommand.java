package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.ContactGroupStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

/**
 * ADC list N=address [F=name] [C=id]: a contact was put on a list; ADC FL C=id group: a contact
 * of the forward list was put into a group. With transaction id 0 the server tells that someone
 * put the user on their list (RL).
 */
public class ChannelCommand extends ReplyCommand {
	public ChannelCommand(Endpoint context) {
		super(context);
	}

	public ContactListType getList() {
		return ContactListType.fromCode(getArgument(0));
	}

	private String prefixed(String prefix) {
		for (int i = 1; i < getArgumentCount(); i++) {
			if (getArgument(i).startsWith(prefix)) {
				return getArgument(i).substring(2);
			}
		}
		return null;
	}

	/** The address; null when the contact is named by its id only. */
	public EmailAddress getTarget() {
		String address = prefixed("N=");
		return address == null ? null : EmailAddress.parse(address);
	}

	/** The contact's id. */
	public String getPayloadText() {
		return prefixed("C=");
	}

	public String getName() {
		String name = prefixed("F=");
		return name == null ? null : StringCodecUtil.decodeURL(name);
	}

	/** The group of a forward-list entry, the last argument after the C= id. */
	public String getGroupId() {
		String last = getArgument(getArgumentCount() - 1);
		return last.contains("=") ? null : last;
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		Dispatcher dispatcher = (Dispatcher) connection.getConfig();
		ContactGroupStore store = (ContactGroupStore) dispatcher.getContactGroupStore();
		ContactListType list = getList();
		MsnContact contact = (MsnContact) (getTarget() != null ? store.getContact(getTarget()) : store.findContact(getPayloadText()));
		if (contact == null) {
			if (getTarget() == null) {
				return;
			}
			contact = new MsnContact(store);
			contact.setAccountType(1);
			contact.setContact(getTarget());
			store.addContact(contact);
		}
		if (getPayloadText() != null) {
			contact.setId(getPayloadText());
		}
		if (getName() != null) {
			contact.setFriendlyName(getName());
			contact.setName(getName());
		}
		contact.setFlag(list, true);
		if (list == ContactListType.REVERSE) {
			dispatcher.notifyContactListChange(contact, null);
			return;
		}
		String groupId = list == ContactListType.FORWARD ? getGroupId() : null;
		if (groupId != null) {
			contact.addGroup(groupId);
		}
		dispatcher.notifyContactListChange(contact, groupId == null ? null : store.getGroup(groupId), list);
	}
}

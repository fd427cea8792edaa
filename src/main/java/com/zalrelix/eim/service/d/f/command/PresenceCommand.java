/*
 * Records that a contact is on a given list. Argument 0 names the list type, 2 the address, 3 the
 * URL-encoded friendly name and 4 a group reference. An unknown address first gets a new
 * MsnContact added to the store. The contact's flag for the list is then set, a FORWARD entry also
 * joins the referenced group, and the dispatcher is notified.
 */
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

public class PresenceCommand extends ReplyCommand {

	public PresenceCommand(Endpoint context) {
		super(context);
	}

	public ContactListType getPresenceType() {
		return ContactListType.fromCode(getArgument(0));
	}

	public EmailAddress getAddress() {
		return EmailAddress.parse(getArgument(2));
	}

	public String getGroupName() {
		return StringCodecUtil.decodeURL(getArgument(3));
	}

	public String getNote() {
		return getArgument(4);
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		ContactGroupStore contacts = (ContactGroupStore) connection.getConfig().getGroup();

		EmailAddress address = getAddress();
		ContactListType type = getPresenceType();

		MsnContact entry = (MsnContact) contacts.getContact(address);
		if (null == entry) {
			entry = new MsnContact(contacts);
			// New contacts start with account type 1, and their name is taken from getNickname
			// after the friendly name is set.
			entry.setAccountType(1);
			entry.setContact(address);
			entry.setFriendlyName(getGroupName());
			entry.setName(entry.getNickname());
			contacts.addContact(entry);
		}
		// Flags are only set here, never cleared, so repeated replies add lists but do not remove
		// them.
		entry.setFlag(type, true);

		Dispatcher dispatcher = (Dispatcher) connection.getConfig();
		// REVERSE changes are reported without a group. Every other type passes the group that the
		// dispatcher's store finds for argument 4.
		if (type == ContactListType.REVERSE) {
			dispatcher.notifyContactListChange(entry, null);
		}
		else {
			if (type == ContactListType.FORWARD) {
				entry.addGroup(getNote());
			}
			dispatcher.notifyContactListChange(entry, dispatcher.getGroup().getGroup(getNote()), type);
		}
	}
}

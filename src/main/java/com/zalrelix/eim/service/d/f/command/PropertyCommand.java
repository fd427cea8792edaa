/*
 * Stores a contact property reported by SBP: it finds the contact by its id and the property by
 * its code, URL-decodes the value, stores it and notifies the Dispatcher of the change.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.ContactListStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.ListType;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

/**
 * SBP id property value: a property (such as the alias) of a contact was stored.
 */
public class PropertyCommand extends ReplyCommand {
	public PropertyCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		// The first argument is a contact id, not an address, so the contact is looked up with
		// findContact.
		ContactEntry contact = connection.getConfig().getGroup().findContact(getArgument(0));
		ListType property = ListType.fromCode(getArgument(1));
		// An unknown id or property code changes nothing and sends no notice. Otherwise a value
		// such as My%20Alias is stored as My Alias.
		if (contact != null && property != null) {
			((ContactListStore) contact.getAttributes()).setValue(property, StringCodecUtil.decodeURL(getArgument(2)));
			((Dispatcher) connection.getConfig()).notifyContactChanged(contact);
		}
	}
}

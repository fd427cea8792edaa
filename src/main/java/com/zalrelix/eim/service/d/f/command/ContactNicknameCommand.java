/*
 * Applies a nickname change carried in the arguments: argument 1 names the account and argument 2
 * holds the URL-encoded nickname. If the account is the signed-in user, the nickname is stored on
 * the channel and a nickname-changed event fires. Otherwise the matching roster contact gets a new
 * friendly name and a contact-changed event fires. Unknown contacts are ignored.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.ForwardListStore;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactRoster;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class ContactNicknameCommand extends ReplyCommand {

	public ContactNicknameCommand(Endpoint context) {
		super(context);
	}

	public int getVersion() {
		// Argument 0 is parsed as an integer.
		return NumberUtil.parseInt(getArgument(0));
	}

	public String getUserId() {
		return getArgument(1);
	}

	public String getNickname() {
		return StringCodecUtil.decodeURL(getArgument(2));
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		Dispatcher dispatcher = (Dispatcher) connection.getConfig();
		ContactRoster roster = connection.getConfig().getGroup();

		// The signed-in account's string form is compared with argument 1 exactly, so any
		// difference in case or formatting routes the update to the contact branch.
		String username = connection.getConfig().getChannel().getAccount().toString();

		if (username.equals(getUserId())) {
			// for myself
			ForwardListStore fwdSess = (ForwardListStore) connection.getConfig().getChannel();
			fwdSess.setNickname(getNickname());
			dispatcher.notifyNicknameChanged();
		}
		else {
			// for a contact
			ContactEntry contactEntry = roster.findContact(getUserId());
			// When no contact matches, nothing is updated and no event is sent.
			if (contactEntry != null) {
				MsnContact contact = (MsnContact) contactEntry;
				contact.setFriendlyName(getNickname());
				dispatcher.notifyContactChanged(contactEntry);
			}
		}
	}
}

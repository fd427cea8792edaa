package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.ContactStoreAdapter;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class RosterItemCommand extends ReplyCommand {

	public RosterItemCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return false;
	}

	public int getSequence() {
		return NumberUtil.parseInt(getArgument(0));
	}

	/**
	 * The second argument must hold "name:index". The name is the part before the first colon.
	 */
	public String getGroupName() {
		String arg = getArgument(1);
		return arg.substring(0, arg.indexOf(":"));
	}

	/**
	 * The index is everything after the first colon, so "Friends:3" gives 3.
	 */
	public int getGroupIndex() {
		String arg = getArgument(1);
		return NumberUtil.parseInt(arg.substring(arg.indexOf(":") + 1));
	}

	public String getRemark() {
		return getArgument(3);
	}

	public EmailAddress getAddress() {
		return EmailAddress.parse(getArgument(4));
	}

	public String getDecodedName() {
		return StringCodecUtil.decodeURL(getArgument(5));
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		ContactStoreAdapter store = (ContactStoreAdapter) connection.getConfig();
		
		String groupName = getGroupName();
		int groupNumber = getGroupIndex();

		// Name and index both come from argument 1. The remark and sequence are passed alongside
		// them.
		store.addContact(groupName, groupNumber, false, getRemark(), getSequence(), null, false);
	}
}

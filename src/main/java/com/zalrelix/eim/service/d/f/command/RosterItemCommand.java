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

	public int getSessionId() {
		return NumberUtil.parseInt(getArgument(0));
	}

	/**
	 * The second argument must hold "host:port". The host is the part before the first colon.
	 */
	public String getHost() {
		String arg = getArgument(1);
		return arg.substring(0, arg.indexOf(":"));
	}

	/**
	 * The port is everything after the first colon, so "10.0.0.1:1863" gives 1863.
	 */
	public int getPort() {
		String arg = getArgument(1);
		return NumberUtil.parseInt(arg.substring(arg.indexOf(":") + 1));
	}

	public String getAuthKey() {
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
		
		String host = getHost();
		int port = getPort();

		// Host and port both come from argument 1. The key and session id are passed alongside
		// them.
		store.addContact(host, port, false, getAuthKey(), getSessionId(), null, false);
	}
}

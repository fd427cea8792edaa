package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.error.ProtocolException;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

/**
 * An error reply: the numeric code stands in place of the command ("911 3"). A login error ends
 * the connection.
 */
public class ErrorCommand extends ReplyCommand {
	public ErrorCommand(Endpoint context) {
		super(context);
	}

	public int getCode() {
		return NumberUtil.parseInt(getCommand());
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		if (getCode() == 911 || getCode() == 928) {
			connection.disconnect();
		}
		throw new ProtocolException(getCode());
	}
}

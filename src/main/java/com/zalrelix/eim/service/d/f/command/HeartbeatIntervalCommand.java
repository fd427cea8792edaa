/*
 * Sets the connection's idle time from the interval in seconds given as argument 0, converted to
 * milliseconds.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class HeartbeatIntervalCommand extends ReplyCommand {

	public HeartbeatIntervalCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return false;
	}

	public int getIntervalSeconds() {
		// A missing or unparsable argument yields -1, which process treats as having no valid
		// interval.
		return NumberUtil.parseIntOrDefault(getArgument(0), -1);
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		int intervalSeconds = getIntervalSeconds();
		// Any value of zero or less falls back to 60000 ms, while 30 becomes 30000 ms.
		if (intervalSeconds > 0) {
			connection.setIdleTime(intervalSeconds * 1000);
		}
		else {
			// fall back to one minute
			connection.setIdleTime(1 * 60 * 1000);
		}
	}
}

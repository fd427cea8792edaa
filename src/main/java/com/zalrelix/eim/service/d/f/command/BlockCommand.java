package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

/**
 * BLP: whom the user lets see them and talk to them, all but the block list (AL) or only the
 * allow list (BL).
 */
public class BlockCommand extends ReplyCommand {
	public BlockCommand(Endpoint context) {
		super(context);
	}

	/** True when only the allow list may see and talk to the user (BL). */
	public boolean isAllowListMode() {
		return "BL".equals(getArgument(0));
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		((Dispatcher) connection.getConfig()).notifyPrivacy(isAllowListMode());
	}
}

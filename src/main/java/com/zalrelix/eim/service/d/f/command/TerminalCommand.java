/*
 * Reply type with no processing of its own; it only declares that a binary payload follows so the
 * base parser reads it.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.ReplyCommand;

public class TerminalCommand extends ReplyCommand {

	public TerminalCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean hasBinaryPayload() {
		return true;
	}
}

package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.ReplyCommand;

/**
 * SBS: a notice of the server that carries nothing this client uses.
 */
public class BareCommand extends ReplyCommand {
	public BareCommand(Endpoint context) {
		super(context);
	}
}

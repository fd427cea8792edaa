package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.ReplyCommand;

/**
 * QRY: the server accepted the answer to its challenge.
 */
public class SimpleCommand extends ReplyCommand {
	public SimpleCommand(Endpoint context) {
		super(context);
	}
}

package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.ReplyCommand;

/**
 * URL: the address of a web page (mail box, profile) the client did not ask for.
 */
public class NoopCommand extends ReplyCommand {
	public NoopCommand(Endpoint context) {
		super(context);
	}
}

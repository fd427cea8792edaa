package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.ReplyCommand;

/**
 * GTC: whether the user is asked when someone adds them (A) or not (N).
 */
public class AckCommand extends ReplyCommand {
	public AckCommand(Endpoint context) {
		super(context);
	}
}

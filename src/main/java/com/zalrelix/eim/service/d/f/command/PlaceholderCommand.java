package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.ReplyCommand;

/**
 * ACK: the switchboard delivered a message.
 */
public class PlaceholderCommand extends ReplyCommand {
	public PlaceholderCommand(Endpoint context) {
		super(context);
	}
}

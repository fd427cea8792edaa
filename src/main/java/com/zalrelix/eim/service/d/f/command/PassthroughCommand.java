package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.ReplyCommand;

/**
 * UBN address type length, then a payload: data for a contact's client that this client does not
 * use.
 */
public class PassthroughCommand extends ReplyCommand {
	public PassthroughCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return false;
	}

	@Override
	protected boolean hasBinaryPayload() {
		return true;
	}
}

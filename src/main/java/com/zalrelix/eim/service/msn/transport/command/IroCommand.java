package com.zalrelix.eim.service.msn.transport.command;

import com.zalrelix.eim.service.msn.Endpoint;

/**
 * IRO n index count address name: one of the contacts already in a switchboard this client was
 * rung into.
 */
public class IroCommand extends JoiCommand {
	public IroCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return true;
	}

	@Override
	protected int offset() {
		return 2;
	}

	@Override
	protected boolean announce() {
		return false;
	}
}

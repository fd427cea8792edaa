package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;

/**
 * UBN address type length, then a payload: data for a contact's client that this client does not
 * use.
 */
public class PassthroughCommand extends MessageCommand {
	public PassthroughCommand(Endpoint context) {
		super(context);
	}
}

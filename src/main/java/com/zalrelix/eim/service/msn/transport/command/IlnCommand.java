package com.zalrelix.eim.service.msn.transport.command;

import com.zalrelix.eim.service.d.f.command.ContactUpdateCommand;
import com.zalrelix.eim.service.msn.Endpoint;

/**
 * ILN n status address name ...: a contact's presence as it was when the user came online; an NLN
 * line with the transaction id of the CHG that asked for it.
 */
public class IlnCommand extends ContactUpdateCommand {
	public IlnCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected boolean allowsLength() {
		return true;
	}
}

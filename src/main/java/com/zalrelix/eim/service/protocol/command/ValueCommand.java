/*
 * Builds an RMG request that carries caller-supplied text as its first argument, set through
 * setText after construction.
 */
package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>RMG</code> method.
 * 
 */
public class ValueCommand extends RequestCommand {
	
	public ValueCommand(Endpoint from) {
		super(from);
		setCommand("RMG");
	}

	/**
	 * Stores the text unencoded as argument zero, unlike the URL-encoded names in the REG and REA
	 * commands.
	 */
	public void setText(String text) {
		setArgument(0, text);
	}
	
}

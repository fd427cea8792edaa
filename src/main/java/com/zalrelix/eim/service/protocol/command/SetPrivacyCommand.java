package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>BLP</code> method, which sets the privacy mode.
 * 
 */
public class SetPrivacyCommand extends RequestCommand {

	/**
	 * Creates a new <code>BLP</code> command instance, sending from the specified
	 * endpoint. Block list mode is on by default.
	 * 
	 * @param from the sending endpoint
	 */
	public SetPrivacyCommand(Endpoint from) {
		super(from);
		
		setCommand("BLP");		
		// Block list mode is on by default, which writes BL.
		setBlockListMode(true);
	}
	
	/**
	 * Sets the mode to <code>BL</code> when <code>true</code>,
	 * otherwise to <code>AL</code>.
	 * 
	 * @param blockListMode whether block list mode is used
	 */
	public void setBlockListMode(boolean blockListMode)	{		
		// Only BL and AL are ever written.
		setArgument(0, blockListMode ? "BL" : "AL");
	}
	
}

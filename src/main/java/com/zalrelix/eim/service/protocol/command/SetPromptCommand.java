package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>GTC</code> method, which sets whether
 * the user is prompted.
 * 
 */
public class SetPromptCommand extends RequestCommand {

	/**
	 * Creates a new <code>SetPromptCommand</code> command instance,
	 * sending from the specified endpoint. Prompting is on by default.
	 * 
	 * @param from the sending endpoint
	 */
	public SetPromptCommand(Endpoint from) {
		super(from);
		setCommand("GTC");
		// Prompting is on by default, which writes A.
		setPrompt(true);
	}
	
	/**
	 * Sets the argument to <code>A</code> when <code>true</code>,
	 * otherwise to <code>N</code>.
	 * 
	 * @param prompt value to set
	 */
	public void setPrompt(boolean prompt) {
		// Only A and N are ever written.
		setArgument(0, prompt? "A": "N");
	}
	
}

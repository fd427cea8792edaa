package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/** 
 * Command class for the <code>REG</code> method.
 * 
 */
public class RegisterCommand extends RequestCommand {

	/**
	 * Creates a new <code>REG</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public RegisterCommand(Endpoint from) {
		super(from);
		setCommand("REG");
	}
	
	/**
	 * Sets the first argument to the given name, unchanged.
	 * 
	 * @param name the name
	 */
	public void setName(String name) {
		// Written unencoded, so the caller must pass text that is already in wire form.
		setArgument(0, name);
	}
	
	/**
	 * URL-encodes the given name and sets it as the second argument.
	 * 
	 * @param name the plain text name
	 */
	public void setEncodedName(String name) {
		// Encoded here, so the caller passes plain text. Text that is already encoded gets encoded
		// twice.
		setArgument(1, StringCodecUtil.encodeURL(name));
	}
}

package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/** 
 * Command class for the <code>REA</code> method.
 * 
 */
public class RenameCommand extends RequestCommand {

	/**
	 * Creates a new <code>REA</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public RenameCommand(Endpoint from) {
		super(from);
		setCommand("REA");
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
		// Encoded here, so the caller passes plain text.
		setArgument(1, StringCodecUtil.encodeURL(name));
	}
}

package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.ListType;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>PRP</code> method, which sets a profile
 * property of the user.
 * 
 */
public class SetPropertyCommand extends RequestCommand {

	/**
	 * Creates a new <code>PRP</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public SetPropertyCommand(Endpoint from) {
		super(from);
		setCommand("PRP");
	}

	/**
	 * Sets the profile property for this user.
	 * 
	 * @param list property list
	 */
	public void setProperty(ListType list) {
		// The property name is taken from toString() of the list type, so the list must not be
		// null.
		setArgument(0, list.toString());
	}
	
	/**
	 * Sets the value of the property, URL-encoded.
	 * 
	 * @param encodedValue the value to encode
	 */
	public void setEncodedValue(String encodedValue) {
		// Encoded here, so the caller passes the plain value. An already-encoded value is encoded
		// twice.
		setArgument(1, StringCodecUtil.encodeURL(encodedValue));
	}
}

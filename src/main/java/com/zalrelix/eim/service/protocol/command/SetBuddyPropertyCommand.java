package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.ListType;
import com.zalrelix.eim.service.session.RequestCommand;

/** 
 * Command class for the <code>SBP</code> method.
 * 
 * The SBP method sets a property of the specified contact.
 * 
 */
public class SetBuddyPropertyCommand extends RequestCommand {
	
	/**
	 * Creates a new <code>SBP</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public SetBuddyPropertyCommand(Endpoint from) {
		super(from);
		setCommand("SBP");
	}
	
	/**
	 * Sets the buddy property.
	 * 
	 * @param key buddy property key
	 */
	public void setKey(String key) {
		// The key is written unencoded, while only the value at argument 2 is URL-encoded.
		setArgument(0, key);
	}
	
	/**
	 * Sets the property to be set.
	 * 
	 * @param property list type
	 */
	public void setProperty(ListType property) {
		// The property must not be null, because its toString() is written.
		setArgument(1, property.toString());
	}

	/**
	 * Sets the value of the property, URL-encoded.
	 * 
	 * @param value property value
	 */
	public void setEncodedValue(String value) {
		// Encoded here, so the caller passes the plain value.
		setArgument(2, StringCodecUtil.encodeURL(value));
	}
	
}

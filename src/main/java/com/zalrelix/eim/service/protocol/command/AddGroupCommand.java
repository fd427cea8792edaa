package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/** 
 * Command class for the <code>ADG</code> method.
 * 
 * The ADG method adds a new group to the contact list.
 * 
 */
public class AddGroupCommand extends RequestCommand {

	/**
	 * Creates a new <code>ADG</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public AddGroupCommand(Endpoint from) {
		super(from);
		
		setCommand("ADG");
	}
	
	/**
	 * Sets the group name, URL-encoded.
	 * 
	 * @param groupName the group name to encode
	 */
	public void setGroupName(String groupName) {
		// Encoded on set and decoded on get, so getGroupName returns the original text.
		setArgument(0, StringCodecUtil.encodeURL(groupName));
	}

	/**
	 * Returns the decoded group name.
	 * 
	 * @return the decoded group name
	 */
	public String getGroupName() {
		return StringCodecUtil.decodeURL(getArgument(0));
	}

}

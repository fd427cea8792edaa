package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/** 
 * Command class for the <code>ADC</code> method.
 * 
 * The ADC method adds a contact to a contact list.
 * 
 */
public class AddToListCommand extends RequestCommand {

	/**
	 * Creates a new <code>ADC</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public AddToListCommand(Endpoint from) {
		super(from);
		setCommand("ADC");
	}

	/**
	 * Sets the list to which the contact is to be added.
	 * The reverse list is not allowed.
	 * 
	 * @param list list type
	 */
	public void setList(ContactListType list) {
		if (list == null) {
			throw new NullPointerException();
		}
		// Only REVERSE is refused. Every other list type is written by its code.
		if (list == ContactListType.REVERSE) {
			throw new IllegalArgumentException(list.toString());
		}
		setArgument(0, list.getCode());
	}
	
	/**
	 * Sets the second argument to the contact's address, prefixed with <code>N=</code>.
	 * 
	 * @param networkName network name
	 */
	public void setNetworkName(EmailAddress networkName) {
		// setNetworkName and setContactCode share argument 1, so the later call wins. The prefix
		// tells the two forms apart.
		setArgument(1, "N=" + networkName.getAddress());
	}
	
	/**
	 * Sets the second argument to the contact code, prefixed with <code>C=</code>.
	 * 
	 * @param contactCode contact code
	 */
	public void setContactCode(String contactCode) {
		// For example, code "123" is written as C=123.
		setArgument(1, "C=" + contactCode);
	}
	
	/**
	 * Sets the third argument to the friendly name, prefixed with <code>F=</code>.
	 * 
	 * @param friendlyName friendly name
	 */
	public void setFriendlyName(String friendlyName) {
		// String concatenation turns a null name into the text F=null.
		setArgument(2, "F=" + friendlyName);
	}
	
	/**
	 * Sets the third argument to the given value as is, if not null.
	 * 
	 * @param friendlyNameRaw the raw friendly name argument
	 */
	public void setFriendlyNameRaw(String friendlyNameRaw) {
		// Writes the value without the F= prefix, and ignores null, unlike setFriendlyName.
		if (friendlyNameRaw != null) {
			setArgument(2, friendlyNameRaw);
		}
	}
	
}

package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;
import com.zalrelix.eim.util.bytes.LcidMapper;
import com.zalrelix.eim.util.bytes.NumberUtil;

/**
 * Command class for the <code>CVR</code> method.
 * 
 * The CVR method sends client information to the server: locale,
 * operating system, architecture, client name and client version.
 * 
 */
public class ClientVersionCommand extends RequestCommand {
	
	/**
	 * Creates a new <code>CVR</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public ClientVersionCommand(Endpoint from) {
		super(from);
		setCommand("CVR");
		// The LCID goes out as hex with a 0x prefix. These defaults fill arguments 0 to 5 in
		// order.
		setMachineId("0x" + NumberUtil.toHex(LcidMapper.getDefaultLcid()));
		setOs("winnt");
		setOsVersion("5.1");
		setArchitecture("i386");
		setClientName("MSNMSGR");
		setClientVersion("8.5.1288.816");
		// Must follow the six setters above so it lands at index 6, between the client version and
		// the contact at 7.
		addArgument("MSMSGS");
	}
	
	/**
	 * Sets the first argument of this command; by default the hex LCID.
	 * 
	 * @param value LCID
	 * 
	 * @see LcidMapper
	 */
	public void setMachineId(String value) {
		setArgument(0, value);
	}
	
	/**
	 * Returns the machine ID of this command.
	 * 
	 * @return the machine ID
	 */
	public String getMachineId() {
		return getArgument(0);
	}
	
	/**
	 * Sets the operating system used by the client.
	 * 
	 * @param os operating system name
	 */
	public void setOs(String os) {
		setArgument(1, os);
	}

	/**
	 * Returns the operating system used by the client.
	 * 
	 * @return the operating system
	 */
	public String getOs() {
		return getArgument(1);
	}
	
	/**
	 * Sets the version of the operating system.
	 * 
	 * @param osVersion the OS version
	 */
	public void setOsVersion(String osVersion) {
		setArgument(2, osVersion);
	}

	/**
	 * Returns the version of the operating system used by the client.
	 * 
	 * @return the operating system version
	 */
	public String getOsVersion() {
		return getArgument(2);
	}
	
	/**
	 * Sets the system architecture.
	 * 
	 * @param architecture the system architecture
	 */
	public void setArchitecture(String architecture) {
		setArgument(3, architecture);
	}

	/**
	 * Returns the system architecture used by the client.
	 * 
	 * @return the system architecture
	 */
	public String getArchitecture() {
		return getArgument(3);
	}

	/**
	 * Sets the name of the client.
	 * 
	 * @param clientName the client name
	 */
	public void setClientName(String clientName) {
		setArgument(4, clientName);
	}
	
	/**
	 * Returns the name of the client.
	 * 
	 * @return the client name
	 */
	public String getClientName() {
		return getArgument(4);
	}
	
	/**
	 * Sets the version of the client endpoint.
	 * 
	 * @param clientVersion client version
	 */
	public void setClientVersion(String clientVersion) {
		setArgument(5, clientVersion);
	}
	
	/**
	 * Returns the version of the client endpoint.
	 * 
	 * @return the client version
	 */
	public String getClientVersion() {
		return getArgument(5);
	}

	/**
	 * Sets the email address of the contact for this client.
	 * 
	 * @param contactId the contact identifier
	 */
	public void setContact(EmailAddress contactId) {
		// Index 7 comes after the fixed MSMSGS argument at 6.
		setArgument(7, contactId.toString());
	}
	
	/**
	 * Returns the email address of the contact for this client.
	 * 
	 * @return the contact identifier
	 */
	public String getContact() {
		return getArgument(7);
	}
	
}

package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>SYN</code> method, which synchronizes the
 * data held by the client and the server.
 * 
 */
public class SyncCommand extends RequestCommand {

	/**
	 * Creates a new <code>SYN</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public SyncCommand(Endpoint from) {
		super(from);
		setCommand("SYN");
	}
	
	/**
	 * Sets the version of the data held by the client. When null, a zero
	 * version is used: <code>0</code> for older endpoints, otherwise
	 * <code>0 0</code>.
	 * 
	 * @param version the version of the data held by the client
	 */
	public void setVersion(String version) {
		if (version == null) {
			// "0 0" is a single argument containing a space. An empty string is not null and is
			// sent as given.
			version = (context.isOlderThan(Endpoint.SYNC_PAIR_MIN))? "0": "0 0";
		}
		setArgument(0, version);
	}
	
	/**
	 * Returns the version of the data held by the client.
	 * 
	 * @return the version of the data held by the client
	 */
	public String getVersion() {
		return getArgument(0);
	}
	
}

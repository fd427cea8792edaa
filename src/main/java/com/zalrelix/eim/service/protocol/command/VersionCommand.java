package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>VER</code> method, which lists the
 * protocol versions of the client.
 * 
 */
public class VersionCommand extends RequestCommand {

	/**
	 * Creates a new <code>VER</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public VersionCommand(Endpoint from) {
		super(from);
		
		setCommand("VER");
		// Starts with no version arguments until setVersions is given a non-null array.
		setVersions(null);
	}
	
	/**
	 * Sets the MSNP protocol versions supported by this command and its client.
	 * 
	 * @param versions an array of protocol versions
	 * 
	 * @see Endpoint
	 */
	public void setVersions(Endpoint[] versions) {
		// Clearing first makes each call replace the list rather than append to it. A null array
		// leaves it empty.
		clearArguments();
		if (versions != null) {
			for (Endpoint version : versions) {
				addArgument(version.toString());				
			}
			addArgument("CVR0");
		}
	}

	/**
	 * Returns the MSNP protocol versions supported by this command.
	 * 
	 * @return array of protocol versions
	 * 
	 * @see Endpoint
	 */
	public Endpoint[] getVersions() {
		Endpoint[] versions = new Endpoint[Math.max(getArgumentCount() - 1, 0)];		
		for (int i = 0; i < versions.length; i++) {
			// Each argument is parsed with Endpoint.fromString, in argument order.
			versions[i] = Endpoint.fromString(getArgument(i));
		}
		return versions;
	}

}

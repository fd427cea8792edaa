/*
 * Wraps the IOException that ended a login, returns it unchanged and prints it through its own
 * toString.
 */
package com.zalrelix.eim.service.login.failure;

import java.io.IOException;

public final class IoFailureInfo
extends FailureInfo
{
	private final IOException reason;
	
	public IoFailureInfo(IOException reason) {
		this.reason = reason;
	}
	
	public IOException getReason() {
		return(reason);
	}
	
	public String toString() {
		return("IOFailureInfo{reason=" + reason + '}');
	}
}

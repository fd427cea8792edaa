/*
 * Records whether a disconnect that ended the login was on purpose; the flag is fixed at
 * construction and shown by toString.
 */
package com.zalrelix.eim.service.login.failure;

public final class DisconnectedFailureInfo
extends FailureInfo
{
	private final boolean onPurpose;
	
	public DisconnectedFailureInfo(boolean onPurpose) {
		this.onPurpose = onPurpose;
	}
	
	public final boolean getOnPurpose() {
		return(onPurpose);
	}
	
	public String toString() {
		return("DisconnectedFailureInfo{"
			+ "onPurpose=" + onPurpose
			+ '}');
	}
}

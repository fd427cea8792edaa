/*
 * Records how many seconds a login waited before timing out; the value is stored as given and
 * printed by toString.
 */
package com.zalrelix.eim.service.login.failure;

public final class TimeoutFailureInfo
extends FailureInfo
{
	private final int timeoutSecs;
	
	public TimeoutFailureInfo(int timeoutSecs) {
		this.timeoutSecs = timeoutSecs;
	}
	
	public int getTimeoutSecs() {
		return(timeoutSecs);
	}
	
	public String toString() {
		return("TimeoutFailureInfo{"
			+ "timeoutSecs=" + timeoutSecs
			+ '}');
	}
}

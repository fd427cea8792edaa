/*
 * Records the code and URL reported when a connection closed before login finished, copied from a
 * ClosedConnectionEvent or passed in directly; the values never change after construction.
 */
package com.zalrelix.eim.service.login.failure;

import com.zalrelix.eim.service.oscar.protocol.flap.ClosedConnectionEvent;

public final class ClosedEarlyFailureInfo
extends FailureInfo
{
	public static final int CLOSED_EARLY_TYPE = 1;
	
	private final int closedCode;
	private final String closedUrl;
	
	/**
	 * Used when no close details exist: the code is -1 and the URL is null.
	 */
	ClosedEarlyFailureInfo() {
		this(-1, null);
	}
	
	public ClosedEarlyFailureInfo(ClosedConnectionEvent event) {
		this(event.getClosedCode(), event.getClosedUrl());
	}
	
	ClosedEarlyFailureInfo(int closedCode, String closedUrl) {
		this.closedCode = closedCode;
		this.closedUrl = closedUrl;
	}
	
	public int getClosedCode() {
		return(closedCode);
	}
	
	public String getClosedUrl() {
		return(closedUrl);
	}
	
	public String toString() {
		return("ClosedEarlyFailureInfo{"
			+ "closedCode=" + closedCode
			+ ", closedUrl='" + closedUrl + '\''
			+ '}');
	}
}

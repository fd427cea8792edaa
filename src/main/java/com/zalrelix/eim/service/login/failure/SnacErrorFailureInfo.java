/*
 * Stores the SNAC error code that ended a login. toString appends the name of the matching CODE_
 * constant of SnacErrorCodes, unless the code is -1 or no name is found.
 */
package com.zalrelix.eim.service.login.failure;

import com.zalrelix.eim.service.oscar.protocol.snac.error.SnacErrorCodes;
import com.zalrelix.eim.util.exception.ConstantLookup;

public final class SnacErrorFailureInfo
extends FailureInfo
{
	private final int snacError;
	
	/**
	 * The code is read from the given SnacErrorCodes object through getErrorCode.
	 */
	public SnacErrorFailureInfo(SnacErrorCodes packet) {
		this(packet.getErrorCode());
	}
	
	SnacErrorFailureInfo(int snacError) {
		this.snacError = snacError;
	}
	
	public int getSnacError() {
		return(snacError);
	}
	
	public String toString() {
		String codeName = null;
		if(snacError != -1) {
			codeName = ConstantLookup.findConstantName(
				SnacErrorCodes.class, snacError, "CODE_.*");
		}
		
		return("SnacErrorFailureInfo{"
			+ "snacError=" + snacError + ((codeName != null) ? (" (" + codeName + ')') : "")
			+ '}');
	}
}

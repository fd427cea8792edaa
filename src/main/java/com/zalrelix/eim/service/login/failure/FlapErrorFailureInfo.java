/*
 * Keeps the error code of a FlapErrorPacket that ended a login; the package-private constructor
 * takes the code directly, and toString prints it without a name.
 */
package com.zalrelix.eim.service.login.failure;

import com.zalrelix.eim.service.oscar.protocol.flap.FlapErrorPacket;

public final class FlapErrorFailureInfo
extends FailureInfo
{
	private final int flapError;
	
	public FlapErrorFailureInfo(FlapErrorPacket packet) {
		this(packet.getErrorCode());
	}
	
	FlapErrorFailureInfo(int flapError) {
		this.flapError = flapError;
	}
	
	public int getFlapError() {
		return(flapError);
	}
	
	public String toString() {
		return("FlapErrorFailureInfo{"
			+ "flapError=" + flapError
			+ '}');
	}
}

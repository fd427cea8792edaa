/*
 * Carries the error code and error URL of a refused login, taken from a LoginResponse or passed in
 * directly. Instances never change. toString adds the name of the matching ERROR_ constant of
 * LoginResponse when the lookup finds one.
 */
package com.zalrelix.eim.service.login.failure;

import com.zalrelix.eim.service.oscar.protocol.snac.auth.LoginResponse;
import com.zalrelix.eim.util.exception.ConstantLookup;

public final class AuthFailureInfo
extends FailureInfo
{
	private final int errorCode;
	private final String errorUrl;
	
	public AuthFailureInfo(LoginResponse response) {
		this(response.getErrorCode(), response.getErrorUrl());
	}
	
	AuthFailureInfo(int errorCode, String errorUrl) {
		this.errorCode = errorCode;
		this.errorUrl = errorUrl;
	}
	
	public int getErrorCode() {
		return(errorCode);
	}
	
	public String getErrorUrl() {
		return(errorUrl);
	}
	
	public String toString() {
		String errorName = null;
		// A code of -1 skips the constant lookup, so the output shows only the bare number.
		if(errorCode != -1) {
			errorName = ConstantLookup.findConstantName(
				LoginResponse.class, errorCode, "ERROR_.*");
		}
		
		return("AuthFailureInfo{"
			+ "errorUrl=" + errorUrl
			+ ", errorCode=" + errorCode + ((errorName != null) ? (" (" + errorName + ')') : "")
			+ '}');
	}
}

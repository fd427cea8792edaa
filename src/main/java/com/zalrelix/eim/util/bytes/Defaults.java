package com.zalrelix.eim.util.bytes;

public final class Defaults {

	/**
	 * The UTF-8 charset name.
	 */
	public static final String UTF8 = "UTF-8";

	/**
	 * The line divider.
	 */
	public static final String CRLF = "\r\n";

	/**
	 * Whether the fast SSL login is used; read from the system property
	 * com.zalrelix.eim.service.msn.fastSslLogin (1 = enabled, the default).
	 */
	public static final boolean fastSslLogin;

	static {
		// A missing or non-integer property gives the default 1. Any value other than 1 disables
		// fast SSL login.
		fastSslLogin = Integer.getInteger(
				"com.zalrelix.eim.service.msn.fastSslLogin", 1).intValue() == 1;
	}

	/**
	 * Length of the message chain; read from the system property
	 * com.zalrelix.eim.service.msn.messageChainLength (default 20).
	 */
	public static final int messageChainLength;

	static {
		// Read once at class load, so later changes to the property have no effect.
		messageChainLength = Integer.getInteger(
				"com.zalrelix.eim.service.msn.messageChainLength", 20);
	}
}

package com.zalrelix.eim.service.msn.error;

/**
 * An error reply of the server: a numeric code in place of the command, such as "911 3".
 */
public class ProtocolException extends RuntimeException {
	private final int code;

	public ProtocolException(int code) {
		super("Server error " + code);
		this.code = code;
	}

	public ProtocolException(String message) {
		super(message);
		this.code = 0;
	}

	public int getCode() {
		return code;
	}
}

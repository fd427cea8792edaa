package com.zalrelix.eim.service.msn.error;

/**
 * The HTTP gateway could not be reached.
 */
public class ConnectionException extends TransportException {
	public ConnectionException(Throwable cause) {
		super(String.valueOf(cause), cause);
	}
}

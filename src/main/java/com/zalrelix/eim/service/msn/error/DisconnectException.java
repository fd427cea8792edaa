package com.zalrelix.eim.service.msn.error;

/**
 * The connection to the server closed while the session still needed it.
 */
public class DisconnectException extends TransportException {
	public DisconnectException(String message) {
		super(message, null);
	}
}

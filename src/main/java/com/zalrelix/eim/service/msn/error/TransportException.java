package com.zalrelix.eim.service.msn.error;

import java.io.IOException;

/**
 * A failure of the connection to a server; the cause is the I/O error.
 */
public class TransportException extends IOException {
	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}
}

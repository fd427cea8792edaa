package com.zalrelix.eim.service.msn.error;

import java.io.IOException;

/**
 * A line from the server that names no known command.
 */
public class InvalidSyntaxException extends IOException {
	public InvalidSyntaxException(Object line) {
		super("Unknown command: " + line);
	}
}

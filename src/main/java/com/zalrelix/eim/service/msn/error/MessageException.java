package com.zalrelix.eim.service.msn.error;

import java.io.IOException;

/**
 * A message the switchboard did not deliver (NAK).
 */
public class MessageException extends IOException {
	public MessageException(String message) {
		super(message);
	}
}

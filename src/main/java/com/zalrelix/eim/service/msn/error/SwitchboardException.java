package com.zalrelix.eim.service.msn.error;

import java.io.IOException;

/**
 * A switchboard could not be opened or joined.
 */
public class SwitchboardException extends IOException {
	public SwitchboardException(String message) {
		super(message);
	}
}

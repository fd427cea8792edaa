package com.zalrelix.eim.service.msn.error;

import com.zalrelix.eim.service.msn.Endpoint;

import java.util.Arrays;

/**
 * A command was built for a protocol version that does not know it.
 */
public class ServiceException extends IllegalStateException {
	public ServiceException(Endpoint[] versions) {
		super("Not supported by " + Arrays.toString(versions));
	}
}

/*
 * Keeps the connection a switchboard handler belongs to and names it in toString; it holds no
 * other state.
 */
package com.zalrelix.eim.service.msn.transport.support;

import com.zalrelix.eim.service.session.Connection;

/**
 * Per-connection switchboard state.
 */
public class SwitchboardHandler {
	private final Connection connection;

	public SwitchboardHandler(Connection connection) {
		this.connection = connection;
	}

	@Override
	public String toString() {
		return "SwitchboardHandler " + connection;
	}
}

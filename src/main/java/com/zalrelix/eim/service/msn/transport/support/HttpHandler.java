package com.zalrelix.eim.service.msn.transport.support;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;

/**
 * Address-book updates of one connection. The address book is a web service of protocol versions
 * after the ones this client speaks on the notification server, so the updates are logged.
 */
public class HttpHandler {
	private final Connection connection;

	public HttpHandler(Connection connection) {
		this.connection = connection;
	}

	public void addContact(ContactEntry contact) {
		EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, connection + ": address book contact " + contact.getContact());
	}

	public void addContactName(String name) {
		EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, connection + ": address book name " + name);
	}
}

/*
 * Callback carrying a context's old and new status text.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

public interface StatusListener {
	public void onStatus(ContactContext cc, String oldStatus, String newStatus);
}

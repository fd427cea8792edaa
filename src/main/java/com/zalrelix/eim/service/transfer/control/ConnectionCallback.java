/*
 * Callback notified when a connection attempt succeeds or fails.
 */
package com.zalrelix.eim.service.transfer.control;

public interface ConnectionCallback {
	void onConnected();

	void onError();
}

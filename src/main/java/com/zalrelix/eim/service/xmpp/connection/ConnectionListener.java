package com.zalrelix.eim.service.xmpp.connection;

/**
 * A connection listener that is called for certain connection events.
 */
public interface ConnectionListener {
	/**
	 * Callbacks for connection events; onRetry receives the retry count.
	 */
	public void onConnected();
	public void onConnectionFailed(Exception ex);
	public void onDisconnected();
	public void onConnectionError(Exception ex);
	public void onRetry(int count);
}

/*
 * A callback reporting how a file transfer ended, passing the session, endpoint, result and SHA-1
 * data.
 */
package com.zalrelix.eim.service.msn;


public interface FileTransferListener {
	public enum TransferResult {
		GOOD, 
		FILE_ACCESS_ERROR, 
		PROTOCOL_ERROR, 
		UNKNOWN;

		public static TransferResult[] getValues() {
			return values().clone();
		}

		/**
		 * Throws IllegalArgumentException unless the name matches a constant exactly; for example
		 * "good" fails.
		 */
		public static TransferResult fromName(String name) {
		  return Enum.valueOf(TransferResult.class, name);
		}
	}

	public void onTransferResult(SessionHandler session, SessionContext slpSession,
			SessionEndpoint remoteEndpoint, TransferResult result, byte[] sha1Data, Object notificationUser);
}

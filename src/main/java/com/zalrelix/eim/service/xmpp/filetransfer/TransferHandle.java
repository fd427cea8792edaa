/*
 * What a pending transfer must offer: name, bytes sent, session id, cancel and write.
 */
package com.zalrelix.eim.service.xmpp.filetransfer;

import java.io.OutputStream;

public interface TransferHandle {
	String getName();

	long getBytesSent();

	String getSessionId();

	void cancel();

	void write(OutputStream target);
}

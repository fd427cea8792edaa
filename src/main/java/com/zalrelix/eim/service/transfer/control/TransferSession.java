package com.zalrelix.eim.service.transfer.control;

import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.info.Connection;

import java.io.IOException;

/**
 * A file transfer session which hands out connections.
 */
public interface TransferSession
{
	/**
	 * Prepare the session.
	 */
	void prepare() throws Exception;

	/**
	 * Open a connection for this session.
	 */
	Connection openConnection() throws IOException;

	/**
	 * Release the connection granted by {@link #openConnection()}.
	 *
	 * @throws IOException error in release
	 */
	void release() throws IOException;
}

package com.zalrelix.eim.service.msn;

import com.zalrelix.comm.IPropertiesConnection;

/**
 * Endpoint and transport details of one session's connection.
 */
public interface ConnectionInfo {
	/**
	 * Obtain the connection handler for this session.
	 * @return the connection for this session
	 */
	public IPropertiesConnection getConnection();
	
	/**
	 * Get the name of the server for this connection
	 * @return the server name
	 */
	public String getHost();

	/**
	 * Get the port of the server for this connection
	 * @return the port
	 */
	public int getPort();

	/**
	 * Get the user agent string for this connection
	 * @return the user agent string
	 */
	public String getUserAgent();

	/**
	 * Retry limit applied to this connection.
	 */
	public int getMaxRetries();

	/**
	 * Direct, NAT or UPnP, as defined in ConnectionType.
	 */
	public ConnectionType getConnectionType();
}

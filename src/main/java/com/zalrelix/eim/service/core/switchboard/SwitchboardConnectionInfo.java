package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.service.msn.ConnectionInfo;
import com.zalrelix.eim.service.msn.ConnectionType;

/**
 * Where a connection goes and how this client is seen from outside: its local address and the
 * address the server reports for it (ClientIP/ClientPort of the profile message).
 */
public class SwitchboardConnectionInfo implements ConnectionInfo {
	private IPropertiesConnection connection;
	private ConnectionType connectionType = ConnectionType.DIRECT;
	private String localAddress;
	private int localPort = -1;
	private String clientIp;
	private int clientPort = -1;

	public IPropertiesConnection getConnection() {
		return connection;
	}

	public void setConnection(IPropertiesConnection connection) {
		this.connection = connection;
	}

	public String getHost() {
		return connection == null ? null : connection.getHostName();
	}

	public int getPort() {
		return connection == null ? -1 : connection.getPort();
	}

	public String getUserAgent() {
		return "MSMSGS";
	}

	public int getMaxRetries() {
		return 1;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(ConnectionType type) {
		this.connectionType = type;
	}

	public void setLocalAddress(String address) {
		this.localAddress = address;
	}

	public void setLocalPort(int port) {
		this.localPort = port;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String ip) {
		this.clientIp = ip;
	}

	public int getClientPort() {
		return clientPort;
	}

	public void setClientPort(int port) {
		this.clientPort = port;
	}

	/** This side's own address, compared with the one the server sees. */
	public String getPublicIp() {
		return localAddress;
	}

	public int getPublicPort() {
		return localPort;
	}
}

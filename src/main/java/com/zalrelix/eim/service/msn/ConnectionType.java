/*
 * Defines three connection kinds as constants; the private constructor makes them the only
 * instances, so compare them by reference.
 */
package com.zalrelix.eim.service.msn;

public final class ConnectionType {
	public static final ConnectionType DIRECT = new ConnectionType("Direct");

	public static final ConnectionType NAT = new ConnectionType("NAT");

	public static final ConnectionType UPNP = new ConnectionType("UPnP");

	private String name;

	private ConnectionType(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}

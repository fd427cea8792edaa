/*
 * A Result whose kind is a fixed integer chosen at construction, such as NORMAL or ALTERNATE, and
 * returned unchanged by getKind.
 */
package com.zalrelix.eim.service.xmpp.listener;

import com.zalrelix.eim.service.xmpp.privacy.packet.Result;

public class ConnectionState implements Result {
	
	public static final int NORMAL = 0;
	public static final int ALTERNATE = 1;
	
	private final int value;
	
	/**
	 * Any int is accepted, not only the two named constants.
	 */
	public ConnectionState(int val) {
		value = val;
	}
	
	public int getKind() {
		return value;
	}
}

package com.zalrelix.eim.service.msn.transport.support;

/**
 * The account, host, alias and nickname a connection was opened for.
 */
public class ConnectInfo {
	private final String account;
	private final String host;
	private final String alias;
	private final String nickname;

	public ConnectInfo(String account, String host, String alias, String nickname) {
		this.account = account;
		this.host = host;
		this.alias = alias;
		this.nickname = nickname;
	}

	@Override
	public String toString() {
		return account + "@" + host + " (" + alias + ", " + nickname + ")";
	}
}

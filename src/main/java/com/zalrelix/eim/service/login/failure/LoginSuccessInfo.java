/*
 * Holds the results of a successful login reply: the screen name, server and port, the cookie, and
 * the registration email and status. The public constructor copies them from a LoginResponse; the
 * package-private one takes them directly. Fields are final, and the getters return the stored
 * references as they are.
 */
package com.zalrelix.eim.service.login.failure;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.snac.auth.LoginResponse;

/**
 * Information about a successful login.
 */
public final class LoginSuccessInfo {
	
	private final ScreenName screenName;
	private final String server;
	private final int port;
	private final ByteBlock cookie;
	private final String regEmail;
	private final int regStatus;
	
	public LoginSuccessInfo(LoginResponse response) {
		// A ScreenName is built from the reply's raw screen name; the other values pass through as
		// the reply returns them.
		this(new ScreenName(response.getScreenName()),
			response.getServer(), response.getPort(), response.getCookie(),
			response.getRegEmail(), response.getRegStatus());
	}
	
	LoginSuccessInfo(ScreenName screenName, String server, int port,
		ByteBlock cookie, String regEmail, int regStatus) {
		this.screenName = screenName;
		this.server = server;
		this.port = port;
		this.cookie = cookie;
		this.regEmail = regEmail;
		this.regStatus = regStatus;
	}
	
	public ScreenName getScreenName() {
		return(screenName);
	}
	
	public String getServer() {
		return(server);
	}
	
	public int getPort() {
		return(port);
	}
	
	public ByteBlock getCookie() {
		return(cookie);
	}
	
	public String getRegEmail() {
		return(regEmail);
	}
	
	public int getRegStatus() {
		return(regStatus);
	}
	
	public String toString() {
		return("LoginSuccessInfo{"
			+ "screenname=" + screenName
			+ ", server='" + server + '\''
			+ ", port=" + port
			+ ", cookie=" + cookie
			+ ", regEmail='" + regEmail + '\''
			+ ", regStatus=" + regStatus
			+ '}');
	}
}

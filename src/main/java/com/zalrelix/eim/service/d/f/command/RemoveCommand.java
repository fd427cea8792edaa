package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.BaseSwitchboard;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.error.ProtocolException;
import com.zalrelix.eim.service.msn.error.TransportException;
import com.zalrelix.eim.service.protocol.command.SsoUserCommand;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The USR reply. On the notification server "USR n TWN S policy" is the Passport challenge: the
 * client logs in at the Passport URL of the settings (EIMMsnUrlLogin) and answers with the ticket;
 * "USR n OK address ..." means logged in. On a switchboard "USR n OK address name" means the
 * switchboard is ready.
 */
public class RemoveCommand extends ReplyCommand {
	private static final Pattern TICKET = Pattern.compile("from-PP='([^']*)'");

	public RemoveCommand(Endpoint context) {
		super(context);
	}

	public boolean isOk() {
		return "OK".equals(getArgument(0));
	}

	/** The policy of the Passport challenge. */
	public String getPolicy() {
		return getArgument(2);
	}

	@Override
	protected void process(final Connection connection) throws IOException {
		super.process(connection);
		final Dispatcher dispatcher = (Dispatcher) connection.getConfig();
		if (connection.getOwner() != null) {
			if (isOk()) {
				dispatcher.switchboardReady((BaseSwitchboard) connection.getOwner());
			}
		} else if (isOk()) {
			dispatcher.notifyLoggedIn();
		} else if ("S".equals(getArgument(1))) {
			// the login waits for a web server; the connection's reader must not
			new Thread("MSN Passport login") {
				@Override
				public void run() {
					try {
						SsoUserCommand answer = new SsoUserCommand(context);
						answer.setToken(login(dispatcher, getPolicy()));
						connection.sendAsync(answer);
					} catch (IOException | RuntimeException e) {
						dispatcher.handleError(e);
						connection.disconnect();
					}
				}
			}.start();
		}
	}

	/**
	 * Logs in at the Passport URL with the account and password in the Authorization header and
	 * returns the ticket of the reply; a refused password gives error 911.
	 */
	static String login(Dispatcher dispatcher, String policy) throws IOException {
		URL url = dispatcher.getSettings().getUrl(ConnectionSettings.URL_LOGIN_KEY);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		try {
			http.setRequestProperty("Authorization", "Passport1.4 OrgVerb=GET,OrgURL=http%3A%2F%2Fmessenger%2Emsn%2Ecom,sign-in="
					+ StringCodecUtil.encodeURL(dispatcher.getChannel().getContact().getAddress()) + ",pwd="
					+ StringCodecUtil.encodeURL(dispatcher.getPassword()) + "," + policy);
			int status = http.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new ProtocolException(911);
			}
			String info = http.getHeaderField("Authentication-Info");
			Matcher ticket = TICKET.matcher(info == null ? "" : info);
			if (status != HttpURLConnection.HTTP_OK || !ticket.find()) {
				throw new TransportException("Passport login failed: " + status, new IOException(info));
			}
			return ticket.group(1);
		} finally {
			http.disconnect();
		}
	}
}

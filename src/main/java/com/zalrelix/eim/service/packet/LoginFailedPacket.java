/*
 * Turns a server login failure packet into a LoginFailed event carrying a LoginFailedException, or
 * wraps an exception already known on the client side. The packet constructor reads the user,
 * error text, auth URL and numeric error code from the pairs, falls back to the factory's own uid
 * when no user is sent, and maps the server code through toLoginErrorCode before building the
 * exception. getError and getAuthUrl expose the result; authUrl is null when absent, unparsable or
 * when the exception constructor was used.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.yim.LoginFailedException;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

public final class LoginFailedPacket extends ParsedPacket
{
	static final int SUCCESS = 0;
	static final int RETRY = 1;
	static final int BAD_PASSWORD = 3;
	static final int ACCOUNT_LOCKED = 13;
	static final int SERVER_UNAVAILABLE = 14;
	static final int UNKNOWN_USER = 99;
	/**
	 * These evaluate to 1014 and 1015.
	 */
	static final int SERVER_ERROR_CODE_1 = SERVER_UNAVAILABLE + 1000;
	static final int SERVER_ERROR_CODE_2 = SERVER_UNAVAILABLE + 1001;

	public static final int NOT_SET = -1;

	private URL authUrl = null;
	private YimUserUid user = null;
	private final LoginFailedException error;

	LoginFailedPacket(final IncomingPacket packet, final YimUidFactory uidFactory)
	{
		super(EventType.LoginFailed, packet);

		// Stays NOT_SET when no key 66 arrives, which maps to 101 and is logged as unknown.
		int errCode = NOT_SET;
		String err = null;
		for (Enumeration e = packet.enumerate(); e.hasMoreElements();)
		{
			final Packet.Pair pair = (Packet.Pair)e.nextElement();
			switch (pair.getKey())
			{
				case 1:
				{
					user = uidFactory.tryCreateUid(pair.getValue(), null);
					break;
				}
				case 16:
				{
					err = pair.getValue();
					break;
				}
				case 20:
				{
					final String url = pair.getValue();
					try
					{
						// A malformed URL is only logged, if parse logging is on, and leaves
						// authUrl null.
						authUrl = new URL(url);
					}
					catch (final MalformedURLException ex)
					{
						if (logParseEnabled)
						{
							EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Cannot get Auth2 URL from " + url + ": " + ex);
						}
					}
					break;
				}
				case 66:
				{
					// The current code is passed as the fallback value, and a later key 66
					// overrides an earlier one.
					errCode = pair.getIntValueOr(errCode);
					break;
				}
				default:
				{
					if (logUnusedEnabled)
						logUnusedAttribute(pair);
				}
			}
		}
		if (null == user)
			user = uidFactory.getUid();

		final int toErrorCode = toLoginErrorCode(errCode);
		// 101 is the default of toLoginErrorCode, so any code it does not list, including RETRY
		// and NOT_SET, is logged here with the whole packet.
		if (toErrorCode == 101)
		{
			EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_CONN, "Unknown login/disconnect error: " + errCode + " for " + "user " + user + " in packet:\n" + packet,
					false);
		}

		error = new LoginFailedException(toErrorCode, err, user);
	}

	/**
	 * Creates the event from an already known login error.
	 */
	public LoginFailedPacket(final LoginFailedException exception)
	{
		super(EventType.LoginFailed, PresenceStatus.ERROR);
		error = exception;
	}

	@Override
	boolean accepts(final ServiceCode code)
	{
		return ServiceCode.AUTH_LOGIN == code || ServiceCode.LOGIN_FAILED == code;
	}

	// Maps the server's login error code to the error code of LoginFailedException
	private static final int toLoginErrorCode(final int code)
	{
		switch (code)
		{
			// A server code 0 makes the packet constructor throw instead of producing an event.
			case SUCCESS:
				throw new IllegalStateException("Login was successful");
			case BAD_PASSWORD:
				return 103;
			case ACCOUNT_LOCKED:
				return 104;
			case SERVER_UNAVAILABLE:
				return 106;
			case UNKNOWN_USER:
				return 102;
			// Example: server code 1014 yields 1, while 3 yields 103.
			case SERVER_ERROR_CODE_1:
				return 1;
			case SERVER_ERROR_CODE_2:
				return 2;
			default:
			{
				return 101;
			}
		}
	}

	public final LoginFailedException getError()
	{
		return error;
	}

	public final URL getAuthUrl()
	{
		return authUrl;
	}

	@Override
	public String toString()
	{
		return super.toString() + "\nuidUser=" + user + ", error=" + error.toString() + ", url=" + authUrl;
	}
}

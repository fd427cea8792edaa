package com.zalrelix.eim.util.http;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.eim.dev.EIMLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Immutable response for an {@link IHttpRequestClient}.
 */
public class HttpResponse implements IHttpResponseClient {

	/**
	 * Creates a new {@link HttpResponse}.
	 * 
	 * @param requestIn The request that was used to create this instance.
	 * @param statusCode The status code.
	 * @param statusMessage The status message.
	 * @param headers The headers as {@link NameValuePair}s.
	 */
	public HttpResponse(final IHttpRequestClient requestIn,
			final int statusCode, final String statusMessage,
			final List headers) {
		super();
		// Only the request is checked. A null headers list fails in the loop below, and every
		// element must be a NameValuePair.
		if (null == requestIn) {
			throw new NullPointerException("request");
		}
		this.request = requestIn;
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.headers = headers;
		this.cookies = new LinkedList();

		// build cookies from headers
		for (final Iterator i = headers.iterator(); i.hasNext();) {
			final NameValuePair nvp = (NameValuePair) i.next();
			// Header names are case-insensitive ("Set-cookie" counts too).
			if (nvp.getName().equalsIgnoreCase("Set-Cookie")) {
				try {
					final Cookie c = Cookie.decode(nvp.getValue(), requestIn
							.getUrl());
					cookies.add(c);
				} catch (final Exception ex) {
					EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL, ex);
				}
			}
		}
	}

	/**
	 * The request, that was used to create this instance.
	 */
	private final IHttpRequestClient request;

	/**
	 * @return the request
	 */
	public final IHttpRequestClient getRequest() {
		return request;
	}

	/**
	 * @return the contentIn
	 */
	public final IHttpContentIn getContentIn() {
		// The content is taken from the request object, not stored in this response.
		return request.getContentIn();
	}

	/**
	 * The status code.
	 */
	private final int statusCode;

	/**
	 * @return the status code
	 */
	public final int getStatusCode() {
		return statusCode;
	}

	/**
	 * The status message.
	 */
	private final String statusMessage;

	/**
	 * @return the statusMessage
	 */
	public final String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Cookies received with this response.
	 */
	private final Collection cookies;

	/**
	 * @return the cookies
	 */
	public final Collection getCookies() {
		// This is the internal collection that the constructor filled, not a copy.
		return cookies;
	}

	/**
	 * The headers.
	 */
	private final List headers;

	/**
	 * @return the headers
	 */
	public final List getHeaders() {
		return headers;
	}

	/**
	 * @param name
	 * @return the header value for name or null, if not found
	 * @throws NullPointerException
	 */
	public final String getHeader(final String name)
			throws NullPointerException {
		// The first matching header wins, compared case-insensitively. A null name throws only if
		// there is at least one header.
		for (final Iterator i = headers.iterator(); i.hasNext();) {
			final NameValuePair nvp = (NameValuePair) i.next();
			if (name.equalsIgnoreCase(nvp.getName())) {
				return nvp.getValue();
			}
		}
		return null;
	}

	/**
	 * Creates a {@link HttpResponse} instance, wrapping a
	 * {@link HttpURLConnection} instance.
	 * 
	 * @param connection The connection according which the response instance is
	 *            created.
	 * @return the newly created response instance
	 * @throws IOException
	 */
	public static final HttpResponse fromConnection(
			final IHttpRequestClient requestIn,
			final HttpURLConnection connection) throws IOException {
		// Reading the response code makes the connection send the request if needed, and it may
		// throw IOException.
		final int responseCode = connection.getResponseCode();
		final String responseMessage = connection.getResponseMessage();
		final Map responseHeaders = connection.getHeaderFields();
		final List headers = new LinkedList();
		for (final Iterator i = responseHeaders.entrySet().iterator(); i
				.hasNext();) {
			final Map.Entry me = (Map.Entry) i.next();
			final String key = (String) me.getKey();
			// HttpURLConnection reports the status line under a null key, so it is left out of the
			// headers.
			if (null == key) {
				continue;
			}
			for (final Iterator j = ((List) me.getValue()).iterator(); j
					.hasNext();) {
				final String v = (String) j.next();
				if (null == v) {
					continue;
				}
				// Each value of a repeated header becomes its own pair under the same name.
				headers.add(new NameValuePair(key, v));
			}
		}
		return new HttpResponse(requestIn, responseCode, responseMessage,
				headers);
	}
}

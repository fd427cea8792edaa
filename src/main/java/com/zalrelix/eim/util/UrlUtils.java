package com.zalrelix.eim.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL utilities.
 * 
 */
public final class UrlUtils {
	private UrlUtils() {
	}
	
	/**
	 * Convert URL to string.
	 * <br>
	 * @param url URL
	 * @return string from url
	 */
	public static String urlToString(URL url) throws NullPointerException {
		StringBuilder bld=new StringBuilder(256);
		bld.append(url.getProtocol());
		bld.append("://");
		bld.append(url.getHost());
		// -1 means the URL has no port, so the scheme default stays implicit.
		if(url.getPort()!=-1)
			bld.append(':').append(url.getPort());
		bld.append(url.getPath());
		return bld.toString();
	}
	
	/**
	 * Recreate given url to normalize it.
	 * No validatition done.
	 * @param url
	 * @return normalized URL
	 * @throws NullPointerException if url not given
	 * @throws IllegalStateException url cannot be recreated
	 */
	public static URL normalizeUrl(URL url) {
		// Because urlToString drops query and fragment, the result drops them too.
		return toUrl(urlToString(url));
	}
	
	/**
	 * Create valid URL from string.
	 * <br>
	 * @param sURL URL string
	 * @return URL
	 * @throws IllegalStateException if URL string is malformed
	 */
	public static final URL toUrl(String sURL) throws IllegalStateException {
		try {
			return new URL(sURL);
		}
		catch(MalformedURLException ex) {
			throw new IllegalStateException("Cannot create url from string "+sURL,ex);
		}
	}
	
	/**
	 * If given url string is non relative, it will be transformed to full URL
	 * using urlBase. If neither the relative url starts nor urlBase ends with
	 * slash char '/', one is inserted between them.
	 * <br>
	 * @param url absolute or relative url
	 * @param urlBase application URL base http://.../. File or http protocols
	 *            supporting
	 * @return URL
	 * @throws IllegalArgumentException if urlBase is empty or URL is empty
	 * @throws MalformedURLException if urlBase is malformed
	 */
	public static URL resolveUrl(String url,String urlBase) throws MalformedURLException {
		if(null==url||url.length()==0)
			throw new IllegalArgumentException("Empty url string");
		// Any url starting with "http", including "https", is taken as absolute, and urlBase is
		// ignored.
		if(false==url.startsWith("http")) {
			if(null==urlBase||urlBase.length()==0)
				throw new IllegalArgumentException("Empty urlBase string");
			if(false==(url.startsWith("/")||urlBase.endsWith("/")))
				url=urlBase+'/'+url;
			else if(url.startsWith("/")&&urlBase.endsWith("/"))
				url=urlBase+url.substring(1);
			else
				url=urlBase+url;
		}
		return new URL(url);
	}
}

/*
 * Converts strings to and from URL encoding, XML entities and lowercase base16, and parses
 * numbers, falling back to a caller default. Each method works alone on its argument, with no
 * shared state apart from the constant hex digit table.
 */
package com.zalrelix.commonutil.lang.string;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Static string codecs: URL (UTF-8, space as %20), XML entities, base16 and number parsing with
 * a default. A null argument gives null (or the default) back.
 */
public final class StringCodecUtil
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Final class for instance avoidance */
	private StringCodecUtil() { }

	public static String encodeURL(final String value)
	{
		if (null == value)
			return null;
		// URLEncoder does form encoding, which writes a space as '+'; the replace turns "a b" into
		// "a%20b". A literal '+' is already written as "%2B", so it is unaffected.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** A malformed escape leaves the text as it is. */
	public static String decodeURL(final String value)
	{
		if (null == value)
			return null;
		try {
			// This also turns '+' into a space, and it throws IllegalArgumentException on a bad
			// escape such as "100%", which is then returned unchanged.
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			return value;
		}
	}

	public static String escapeXml(final String value)
	{
		if (null == value)
			return null;
		// The extra 16 chars leave room for a few entity expansions before the builder grows.
		final StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Decodes the five named entities and numeric references; anything else stays as it is. */
	public static String unescapeXml(final String value)
	{
		// Text without '&' is returned as the same instance.
		if (null == value || value.indexOf('&') < 0)
			return value;
		final StringBuilder sb = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length()) {
			final char c = value.charAt(i);
			// The entity runs up to the next ';' anywhere later in the text, not only one close
			// by.
			final int end = (c == '&') ? value.indexOf(';', i) : -1;
			if (end < 0) {
				sb.append(c);
				i++;
				continue;
			}
			final String entity = value.substring(i + 1, end);
			String decoded = null;
			if ("amp".equals(entity)) decoded = "&";
			else if ("lt".equals(entity)) decoded = "<";
			else if ("gt".equals(entity)) decoded = ">";
			else if ("quot".equals(entity)) decoded = "\"";
			else if ("apos".equals(entity)) decoded = "'";
			else if (entity.startsWith("#")) {
				try {
					// "#x41" parses as hex 0x41 = 65, which gives "A"; NumberFormatException and
					// the exception Character.toChars throws for a code point outside the valid
					// range are both IllegalArgumentExceptions, so both are caught.
					final int cp = entity.startsWith("#x") || entity.startsWith("#X")
						? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
					decoded = new String(Character.toChars(cp));
				} catch (IllegalArgumentException ex) {
					decoded = null;
				}
			}
			// For an unknown entity only the '&' is copied and the scan moves on by one char, so
			// "&foo;" stays as it is.
			if (null == decoded) {
				sb.append(c);
				i++;
			} else {
				sb.append(decoded);
				i = end + 1;
			}
		}
		return sb.toString();
	}

	public static String toBase16(final byte[] data)
	{
		if (null == data)
			return null;
		// Two lowercase digits per byte, high nibble first: {0x0A, 0xFF} gives "0aff".
		final char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}

	public static int parseInt(final String value, final int valueDef)
	{
		try {
			// RuntimeException covers both a null value (NullPointerException from trim) and bad
			// text; " 42 " parses as 42.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException ex) {
			return valueDef;
		}
	}

	public static float parseFloat(final String value, final float valueDef)
	{
		try {
			return Float.parseFloat(value.trim());
		} catch (RuntimeException ex) {
			return valueDef;
		}
	}

	public static double parseDouble(final String value, final double valueDef)
	{
		try {
			return Double.parseDouble(value.trim());
		} catch (RuntimeException ex) {
			return valueDef;
		}
	}
}

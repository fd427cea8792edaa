package com.zalrelix.eim.util.bytes;

import com.zalrelix.commonutil.lang.string.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Headers keep insertion order. Putting an existing key replaces its value but keeps its original
 * position.
 */
public final class Headers implements Cloneable {

	/**
	 * The headers.
	 */
	private final Map fields = new LinkedHashMap();

	/**
	 * @return the headers.
	 */
	public Map getFields() {
		// This is the live map, so changes to it change this instance.
		return fields;
	}

	/**
	 * @param key
	 * @return the header's value
	 */
	public String getValue(final String key) {
		return (String) fields.get(key);
	}

	/**
	 * @param key
	 * @return the header's value as int, or 0
	 */
	public int getInt(final String key) {
		return getIntOrDefault(key, 0);
	}

	public int getIntOrDefault(final String key, final int defaultVal) {
		final String va = getValue(key);
		if (va != null) {
			return NumberUtil.parseIntOrDefault(va, defaultVal);
		}
		return defaultVal;
	}

	/**
	 * Adds a header.
	 * 
	 * @param key
	 * @param value
	 */
	public void put(final String key, final String value) {
		fields.put(key, value);
	}

	/**
	 * Adds a header.
	 * 
	 * @param key
	 * @param value
	 */
	public void putInt(final String key, final int value) {
		put(key, String.valueOf(value));
	}

	/**
	 * Removes a header.
	 * 
	 * @param key
	 */
	public void remove(final String key) {
		fields.remove(key);
	}

	/**
	 * Deletes all headers.
	 */
	public void clear() {
		fields.clear();
	}

	/**
	 * Parses headers, discarding any that might have been present earlier.
	 * 
	 * @param str
	 */
	public void parse(final String str) {
		fields.clear();
		// StringTokenizer splits on CR and LF individually, so bare LF or CR also end a line and
		// blank lines collapse.
		final StringTokenizer st = new StringTokenizer(str, Defaults.CRLF);
		while (st.hasMoreTokens()) {
			final String line = st.nextToken();
			if (line.trim().length() == 0) {
				continue;
			}
			final int i = line.indexOf(':');
			// A colon at index 0 does not count. Such a line, like a line with no colon, is stored
			// whole as a key with a null value.
			if (i > 0) {
				// The key is kept untrimmed, and the value is trimmed on the left only.
				put(line.substring(0, i), StringUtil
						.trimLeft(line.substring(i + 1)));
				continue;
			}
			put(line, null);
		}
	}

	/**
	 * To string method.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		final StringBuffer ret = new StringBuffer();
		for (final Iterator i = fields.entrySet().iterator(); i.hasNext();) {
			final Map.Entry me = (Map.Entry) i.next();
			ret
					.append((String) me.getKey())
					.append(": ")
					.append((String) me.getValue())
					.append(Defaults.CRLF);
		}
		return ret.toString();
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		try {
			super.clone();
		} catch (final CloneNotSupportedException ex) {
			// ignore
		}
		// The copy has its own map holding the same immutable String keys and values, so later
		// puts on either instance do not affect the other.
		final Headers ret = new Headers();
		ret.fields.putAll(this.fields);
		return ret;
	}
}

package com.zalrelix.eim.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 algorithm utils.
 * 
 */
public final class Sha1Utils {
	private Sha1Utils() {
	}
	
	/**
	 * Creates SHA-1 hash from bytes. 
	 * <br>
	 * @param data
	 * @return hash
	 */
	public static final byte[] sha1(byte[] data) {
		MessageDigest d;
		try {
			// A new digest is made per call, so calls share no state. SHA-1 must exist on every
			// Java platform.
			d=MessageDigest.getInstance("SHA-1");
		}
		catch(NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
		d.update(data);
		return d.digest();
	}
	
	/**
	 * Creates SHA-1 hash from bytes as upper case hex.
	 * <br>
	 * @param data
	 * @return hex hash
	 */
	public static final String sha1Hex(byte[] data) {
		// The result is 40 uppercase hex chars.
		return StringUtils.toHexUpper(sha1(data));
	}
	
	/**
	 * Creates SHA1 from UTF-8 encoded string and than converts it to hex.
	 * <br>
	 * @param string
	 * @return hex hash
	 * @throws NullPointerException if string not given
	 */
	public static final String sha1HexOfString(String string) {
		return StringUtils.toHexUpper(sha1(StringUtils.toUtf8Bytes(string)));
	}
}

/*
 * Turns MD5 digests into short text using a 64-character alphabet with '-' padding. encode maps
 * each group of three bytes to four alphabet characters. md5Encoded hashes a string's
 * default-charset bytes, hashWithSalt runs the string through Md5Crypt.apr1Crypt with a fixed salt
 * and hashes that output, and md5Salted hashes the UTF-8 bytes of value followed by those of salt.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.util.crypt.Md5Crypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class HashUtil {

	private static final String ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";

	static final String encode(byte[] byteUID) {
		// end is the largest multiple of 3 that is not above the length; the one or two leftover
		// bytes are handled by the switch.
		int end = byteUID.length - (byteUID.length % 3);

		String result = "";
		int[] intarray = new int[byteUID.length];

		for(int i=0; i < byteUID.length; ++i)
		intarray[i] = (((int)byteUID[i]) & 0xFF);

		for(int i=0; i < end; i+=3) {
		result += HashUtil.ALPHABET.charAt(intarray[i] >> 2);
		result += HashUtil.ALPHABET.charAt((((intarray[i] << 4)) & 0x30) |
		(intarray[i+1] >> 4));
		result += HashUtil.ALPHABET.charAt((((intarray[i+1] << 2)) & 0x3c) |
		(intarray[i+2] >> 6));
		result += HashUtil.ALPHABET.charAt(intarray[i+2] & 0x3f);
		}

		// Example: the single byte 0xFF gives index 63 ('_'), then (0xFF<<4)&0x30 = 48 ('w'), then
		// two '-' pad characters, producing "_w--".
		switch(intarray.length - end)
		{
			case 1:
				result += HashUtil.ALPHABET.charAt(intarray[end] >> 2);
				result += HashUtil.ALPHABET.charAt((((intarray[end] << 4)) & 0x30));
				result += "--";
				break;
			case 2:
				result += HashUtil.ALPHABET.charAt(intarray[end] >> 2);
				result += HashUtil.ALPHABET.charAt((((intarray[end] << 4)) & 0x30) |
					(intarray[end+1] >> 4));
				result += HashUtil.ALPHABET.charAt((((intarray[end+1] << 2)) & 0x3c));
				result += "-";
				break;
		}

		return result;
	}

	private static final byte[] md5Bytes(String value) throws NoSuchAlgorithmException {
		return md5Digest(value.getBytes());
	}

	private static final byte[] md5Digest(byte[] bytes) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		return md.digest(bytes);
	}

	private static final byte[] saltedBytes(final String name, final String salt) {
		return Md5Crypt.apr1Crypt(name, salt).getBytes();
	}

	static final String md5Encoded(String value) throws NoSuchAlgorithmException
	{
		return encode(md5Bytes(value));
	}

	static final String hashWithSalt(String value) throws NoSuchAlgorithmException
	{
		return encode(md5Digest(saltedBytes(value, "$1$_2S43d5f")));
	}

	static final String md5Salted(final String value, final String salt)
	{
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(value.getBytes("UTF-8"));
			digest.update(salt.getBytes("UTF-8"));
			return encode(digest.digest());

		} catch (NoSuchAlgorithmException ex) {
			// Both failures are rethrown unchecked, because every Java platform is required to
			// provide MD5 and UTF-8.
			throw new IllegalStateException(ex);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
}

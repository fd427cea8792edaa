package com.zalrelix.eim.util.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

/**
 * MD5-based password hashing in the "$1$" crypt format.
 */
public final class Md5Crypt {

	// Characters used for the crypt base 64 encoding
	final private static byte alphabet[] = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
			.getBytes();

	// Magic string for password hashing algorithm
	private static final String magic = "$1$";

	/**
	 * Appends the lowest bits of the given value to the buffer as crypt base
	 * 64 characters, least significant six bits first.
	 * 
	 * @param buffer
	 *            the buffer to append to.
	 * @param v
	 *            the value to encode.
	 * @param size
	 *            number of characters.
	 */
	public final static void to64(final StringBuffer buffer, int v, int size) {
		// Emits size characters of 6 bits each, lowest bits first. For example, v = 1 and size = 2
		// gives "/.".
		while (--size >= 0) {
			buffer.append((char) alphabet[v & 0x3f]);
			v >>= 6;
		}
	}

	/**
	 * Computes the "$1$" MD5 crypt hash of the password, taking the salt from
	 * the second '$'-separated token of the given salt string.
	 */
	public final static String apr1Crypt(final String pw, final String salt) {
		try {
			// With '$' as delimiter, "$1$abcd$rest" yields the tokens "1", "abcd" and "rest". The
			// first token is dropped and "abcd" is the salt. A salt with fewer than two tokens
			// throws NoSuchElementException.
			final StringTokenizer st = new StringTokenizer(salt, "$");
			st.nextToken();
			final byte passwd[] = pw.getBytes();
			final byte saltb[] = st.nextToken().getBytes();
			MessageDigest ctx = MessageDigest.getInstance("MD5");
			// The password first
			ctx.update(passwd);
			// Then our magic string
			ctx.update(magic.getBytes());
			// Then the raw salt
			ctx.update(saltb);
			// Then just as many characters of the MD5(pw,salt,pw)
			MessageDigest ctx1 = MessageDigest.getInstance("MD5");
			ctx1.update(passwd);
			ctx1.update(saltb);
			ctx1.update(passwd);
			final byte[] finalState = ctx1.digest();
			// Adds as many digest bytes as the password is long, repeating the 16-byte digest. A
			// 20-byte password adds 16 bytes, then 4.
			for (int pl = passwd.length; pl > 0; pl -= 16) {
				ctx.update(finalState, 0, pl > 16 ? 16 : pl);
			}
			// for every 1 bit in the password length, a zero byte is added,
			// for every 0 bit, the first character of the password
			final byte[] zeroByte = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0 };
			int i = 0;
			// Runs once per bit of the password length. A length of 5 (binary 101) runs three
			// times. An empty password skips the loop, so passwd[0] is read only when the length
			// is at least 2.
			for (int j = passwd.length; j != 0; j >>>= 1) {
				if ((j & 1) == 1) {
					ctx.update(zeroByte, i, 1);
				} else {
					ctx.update(passwd, i, 1);
				}
			}
			// Now make the output string
			final StringBuffer buffer = new StringBuffer();
			buffer.append(magic);
			buffer.append(new String(saltb));
			buffer.append('$');
			byte[] finalState2 = ctx.digest();
			// 1000 further rounds of MD5 over the previous result
			for (int k = 0; k < 1000; k++) {
				MessageDigest ctx2 = MessageDigest.getInstance("MD5");
				final boolean bit0 = ((k & 1) != 0);
				// add key or last result
				if (bit0) {
					ctx2.update(passwd);
				} else {
					ctx2.update(finalState2);
				}
				// add salt for numbers not divisible by 3
				if (k % 3 != 0) {
					ctx2.update(saltb);
				}
				// add key for numbers not divisible by 7
				if (k % 7 != 0) {
					ctx2.update(passwd);
				}
				// add key or last result
				if (bit0) {
					ctx2.update(finalState2);
				} else {
					ctx2.update(passwd);
				}
				finalState2 = ctx2.digest();
			}
			// Each entry is the digest byte as an unsigned value from 0 to 255. For example, byte
			// -1 becomes 255.
			final int tmp[] = { finalState2[0] & 0x7f | finalState2[0] & 0x80,
					finalState2[1] & 0x7f | finalState2[1] & 0x80,
					finalState2[2] & 0x7f | finalState2[2] & 0x80,
					finalState2[3] & 0x7f | finalState2[3] & 0x80,
					finalState2[4] & 0x7f | finalState2[4] & 0x80,
					finalState2[5] & 0x7f | finalState2[5] & 0x80,
					finalState2[6] & 0x7f | finalState2[6] & 0x80,
					finalState2[7] & 0x7f | finalState2[7] & 0x80,
					finalState2[8] & 0x7f | finalState2[8] & 0x80,
					finalState2[9] & 0x7f | finalState2[9] & 0x80,
					finalState2[10] & 0x7f | finalState2[10] & 0x80,
					finalState2[11] & 0x7f | finalState2[11] & 0x80,
					finalState2[12] & 0x7f | finalState2[12] & 0x80,
					finalState2[13] & 0x7f | finalState2[13] & 0x80,
					finalState2[14] & 0x7f | finalState2[14] & 0x80,
					finalState2[15] & 0x7f | finalState2[15] & 0x80 };
			// Each group packs three digest bytes into 24 bits, written as 4 characters. The last
			// byte alone gives 2 characters, so 22 characters follow "$1$salt$".
			to64(buffer, tmp[0] << 16 | (tmp[6]) << 8 | (tmp[12]), 4);
			to64(buffer, tmp[1] << 16 | (tmp[7]) << 8 | (tmp[13]), 4);
			to64(buffer, tmp[2] << 16 | (tmp[8]) << 8 | (tmp[14]), 4);
			to64(buffer, tmp[3] << 16 | (tmp[9]) << 8 | (tmp[15]), 4);
			to64(buffer, tmp[4] << 16 | (tmp[10]) << 8 | (tmp[5]), 4);
			to64(buffer, tmp[11], 2);
			return buffer.toString();
		} catch (final NoSuchAlgorithmException e) {
			// Null is returned only when no MD5 provider is available.
			return null;
		}
	}
}

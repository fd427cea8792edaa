/*
 * Checks small utilities with JUnit 4: an RC4 keystream against fixed vectors, insertion-ordered
 * sets that drop duplicates and reject null elements, int-array and byte-region comparison, URL
 * resolution against a base, and a percent codec round trip. Each test method stands alone, and
 * hex() only turns hex text into the bytes that the cipher assertions need.
 */
package com.zalrelix.eim.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

/**
 * Rules of the utilities the protocols rest on: RC4 (MySpace login), set and array helpers,
 * URL resolution and the percent codec of the MSN signup cookie.
 */
public class UtilTest {

	/**
	 * Parses two hex digits per output byte, so an odd trailing digit is dropped by the integer
	 * division; values above 0x7f wrap through the cast, e.g. "ff" parses to 255 and becomes
	 * (byte) -1.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void rc4KeystreamMatchesRfc6229AndContinuesAcrossCalls() {
		// RFC 6229, 40-bit key 0x0102030405, offsets 0 and 16
		RC4Cipher cipher = new RC4Cipher(hex("0102030405"));
		// Processing zero bytes yields the raw keystream, since RC4 XORs the keystream with its
		// input.
		assertArrayEquals(hex("b2396305f03dc027ccc3524a0a1118a8"), cipher.process(new byte[16]));
		// The same instance again: this only passes if process keeps its cipher state between
		// calls and continues the keystream instead of restarting it.
		assertArrayEquals(hex("6982944f18fc82d589c403a47a0d0919"), cipher.process(new byte[16]));
	}

	@Test
	public void setsKeepOrderDropDuplicatesAndRejectNull() {
		// First-seen order is kept: "b","a","b" becomes [b, a], and the second "b" is dropped.
		Set set = ByteUtil.setOf("b", "a", "b");
		assertEquals(Arrays.asList("b", "a"), Arrays.asList(set.toArray()));
		// toSet follows the same rule for an Enumeration: x, y, x gives [x, y].
		assertEquals(Arrays.asList("x", "y"), Arrays.asList(ByteUtil.toSet(Collections.enumeration(Arrays.asList("x", "y", "x"))).toArray()));
		try {
			ByteUtil.setOf("a", null);
			fail();
		} catch (NullPointerException expected) {
			// The position in the message is zero-based: null is the second argument, so it reads
			// pos 1.
			assertEquals("null element on pos 1", expected.getMessage());
		}
	}

	@Test
	public void arraysCompareLexicographicallyAndByRegion() {
		// Elements decide before length: at index 1, 3 > 2, so {1,3} ranks above the longer
		// {1,2,9}.
		assertEquals(1, ByteUtil.compareIntArrays(new int[] {1, 3}, new int[] {1, 2, 9}));
		// With an equal prefix, the shorter array is the smaller one.
		assertEquals(-1, ByteUtil.compareIntArrays(new int[] {1, 2}, new int[] {1, 2, 0}));
		assertEquals(0, ByteUtil.compareIntArrays(new int[] {1, 2}, new int[] {1, 2}));
		// the running JVM (17 or later) is newer than 1.6
		assertTrue(JavaVersion.compareJavaVersion(new int[] {1, 6}) > 0);

		byte[] a = {1, 2, 3, 4};
		// Compares 2 bytes from a[2] with 2 bytes from b[1]: {3,4} against {3,4}.
		assertTrue(ByteUtil.regionEquals(a, 2, new byte[] {9, 3, 4}, 1, 2));
		assertFalse(ByteUtil.regionEquals(a, 0, new byte[] {1, 3}, 0, 2));
		try {
			// Start 3 plus length 2 runs past the end of the 4-byte array, which must raise
			// IllegalArgumentException.
			ByteUtil.regionEquals(a, 3, a, 0, 2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void resolveUrlJoinsRelativeUrlsToTheBase() throws Exception {
		// A relative name lands under the base path as if the base ended with a slash.
		assertEquals(new URL("https://host/signup/check.aspx"), UrlUtils.resolveUrl("check.aspx", "https://host/signup"));
		// A leading slash still resolves under /signup here, not at the host root.
		assertEquals(new URL("https://host/signup/check.aspx"), UrlUtils.resolveUrl("/check.aspx", "https://host/signup"));
		assertEquals(new URL("http://other/x"), UrlUtils.resolveUrl("http://other/x", "https://host/signup"));
		try {
			// An empty base is rejected instead of yielding a relative URL.
			UrlUtils.resolveUrl("check.aspx", "");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void percentCodecRoundTripsTheSignupCookie() {
		String value = "jdoe@mail.example$Mother's birthplace?$a+b";
		String encoded = StringUtils.percentEncode(value);
		// $, ', space and ? are escaped, while @, . and + are left as they are; decoding must keep
		// + as a plus rather than a space, or the round trip fails.
		assertEquals("jdoe@mail.example%24Mother%27s%20birthplace%3F%24a+b", encoded);
		assertEquals(value, StringUtils.urlDecodeAscii(encoded));
	}
}

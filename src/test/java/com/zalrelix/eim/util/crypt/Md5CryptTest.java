package com.zalrelix.eim.util.crypt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The "$1$" crypt that YIM login hashes with (yim.HashUtil).
 */
public class Md5CryptTest {

	@Test
	public void matchesKnownMd5CryptValue() {
		// value from "openssl passwd -1 -salt saltsalt password"
		assertEquals("$1$saltsalt$qjXMvbEw8oaL.CzflDtaK/", Md5Crypt.apr1Crypt("password", "$1$saltsalt$"));
	}
}

/*
 * An immutable e-mail address, created only through parse, which accepts a string that matches a
 * simple pattern. Equality and hashing use the exact string, so addresses differing only in case
 * are unequal. The static helpers split a raw string at its first @.
 */
package com.zalrelix.eim.service.msn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmailAddress {

	private static final Pattern EMAIL_PATTERN;
		static {
			EMAIL_PATTERN = Pattern.compile("\\S+@\\S+\\.\\S+");
		}
		
	private String address;

	private EmailAddress(String address) {
		this.address = address;
	}

	/** Returns null if the given string is not an e-mail address. */
	public static EmailAddress parse(String emailAddr) {
		// A null argument throws NullPointerException from the matcher instead of returning null.
		final Matcher m = EMAIL_PATTERN.matcher(emailAddr);
		if(m.matches()) {
			return new EmailAddress(emailAddr);
		}
		
		return null;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof EmailAddress))
			return false;

		final EmailAddress emailAddress = (EmailAddress) o;

		return address == null ? emailAddress.address == null : address
				.equals(emailAddress.address);
	}

	public int hashCode() {
		return address.hashCode();
	}

	/** The address, under the name the listeners use. */
	public String getName() {
		return getAddress();
	}

	public String getAddress() {
		return address;
	}

	public String toString() {
		return address;
	}
	
	/**
	 * With no @, indexOf gives -1, so this returns the whole string, while getLocalPart throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getDomain(String emailAddr) {
		return emailAddr.substring(emailAddr.indexOf("@")+1);
	}
	
	public static String getLocalPart(String emailAddr) {
		return emailAddr.substring(0, emailAddr.indexOf("@"));
	}
}

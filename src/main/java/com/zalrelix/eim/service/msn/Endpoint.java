package com.zalrelix.eim.service.msn;

import java.util.HashMap;
import java.util.Map;

/**
 * An MSNP protocol version. The instances are singletons, so they compare with ==; the command
 * classes read the argument layout of their lines from the version they are built with.
 */
public final class Endpoint {
	private static final Map<String, Endpoint> VERSIONS = new HashMap<String, Endpoint>();

	public static final Endpoint MSNP8 = new Endpoint(8);
	public static final Endpoint MSNP9 = new Endpoint(9);
	public static final Endpoint MSNP10 = new Endpoint(10);
	public static final Endpoint MSNP11 = new Endpoint(11);
	public static final Endpoint MSNP12 = new Endpoint(12);
	public static final Endpoint MSNP13 = new Endpoint(13);
	public static final Endpoint MSNP14 = new Endpoint(14);
	public static final Endpoint MSNP15 = new Endpoint(15);

	/** Versions the contact flags tell apart. */
	public static final Endpoint BASE = MSNP8;
	public static final Endpoint STANDARD = MSNP9;
	public static final Endpoint EXTENDED = MSNP10;
	public static final Endpoint ADVANCED = MSNP13;

	/** N=/F=/C= arguments, group ids in the second argument, switchboard and transfer lines. */
	public static final Endpoint PREFIXED_ARGUMENTS = MSNP10;
	public static final Endpoint GROUP_ID_IN_SECOND_ARG = MSNP10;
	public static final Endpoint SWITCHBOARD = MSNP10;
	public static final Endpoint TRANSFER = MSNP10;
	public static final Endpoint SYNC_PAIR_MIN = MSNP10;
	public static final Endpoint USER_DATA_MIN = MSNP11;
	public static final Endpoint NOTIFICATION = MSNP13;
	public static final Endpoint ROLE_LIST = MSNP13;
	public static final Endpoint EXTENDED_FORMAT = MSNP14;
	public static final Endpoint SSO_MIN = MSNP15;

	/** The versions the client offers in VER, newest first. */
	public static final Endpoint[] SUPPORTED = { MSNP12, MSNP11, MSNP10, MSNP9, MSNP8 };

	private final int number;

	private Endpoint(int number) {
		this.number = number;
		VERSIONS.put(toString(), this);
	}

	/** Returns null for a version this client does not know, such as "CVR0". */
	public static Endpoint fromString(String name) {
		return VERSIONS.get(name);
	}

	public boolean isBefore(Endpoint other) {
		return number < other.number;
	}

	public boolean isOlderThan(Endpoint other) {
		return isBefore(other);
	}

	public boolean is(Endpoint other) {
		return isBefore(other);
	}

	public boolean isAtLeast(Endpoint other) {
		return number >= other.number;
	}

	public boolean supports(Endpoint other) {
		return isAtLeast(other);
	}

	public boolean contains(Endpoint other) {
		return isAtLeast(other);
	}

	public boolean hasRole(Endpoint other) {
		return isAtLeast(other);
	}

	@Override
	public String toString() {
		return "MSNP" + number;
	}
}

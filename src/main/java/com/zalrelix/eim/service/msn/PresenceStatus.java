/*
 * Defines nine presence states, each pairing a three-letter code with a display description. A
 * static map keyed by upper-cased code lets fromCode map a code back to its constant. The private
 * constructor keeps the constants the only instances.
 */
package com.zalrelix.eim.service.msn;

import java.util.HashMap;
import java.util.Map;

public final class PresenceStatus {

	public static final PresenceStatus ONLINE = new PresenceStatus("NLN",
			"ONLINE");

	public static final PresenceStatus BUSY = new PresenceStatus("BSY",
			"BUSY");

	public static final PresenceStatus IDLE = new PresenceStatus("IDL",
			"IDLE");

	public static final PresenceStatus BE_RIGHT_BACK = new PresenceStatus("BRB",
			"BE RIGHT BACK");

	public static final PresenceStatus AWAY = new PresenceStatus("AWY",
			"AWAY");

	public static final PresenceStatus ON_THE_PHONE = new PresenceStatus("PHN",
			"ON THE PHONE");

	public static final PresenceStatus OUT_TO_LUNCH = new PresenceStatus("LUN",
			"OUT TO LUNCH");

	public static final PresenceStatus HIDDEN = new PresenceStatus("HDN",
			"HIDE");

	public static final PresenceStatus OFFLINE = new PresenceStatus("FLN",
			"OFFLINE");

	/**
	 * Filled once in the static block, which runs after the constants are built. Only eight
	 * constants are registered: OFFLINE is not, so fromCode("FLN") returns null.
	 */
	private static Map BY_CODE = new HashMap();

	static {
		BY_CODE.put(ONLINE.code.toUpperCase(), ONLINE);
		BY_CODE.put(BUSY.code.toUpperCase(), BUSY);
		BY_CODE.put(IDLE.code.toUpperCase(), IDLE);
		BY_CODE.put(BE_RIGHT_BACK.code.toUpperCase(), BE_RIGHT_BACK);
		BY_CODE.put(AWAY.code.toUpperCase(), AWAY);
		BY_CODE.put(ON_THE_PHONE.code.toUpperCase(), ON_THE_PHONE);
		BY_CODE.put(OUT_TO_LUNCH.code.toUpperCase(), OUT_TO_LUNCH);
		BY_CODE.put(HIDDEN.code.toUpperCase(), HIDDEN);
	}

	/**
	 * Matching ignores case, so "nln" yields ONLINE; a null or unregistered code yields null.
	 */
	public static PresenceStatus fromCode(String code) {
		return (PresenceStatus) (code == null ? null : BY_CODE.get(code
				.toUpperCase()));
	}

	private String code;

	private String description;

	private PresenceStatus(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Prints the description rather than the code; for example HIDDEN prints HIDE.
	 */
	public String toString() {
		return description;
	}

	/**
	 * Two statuses are equal when their classes match and their codes match.
	 */
	public boolean equals(final Object obj) {
		if(this == obj) {
			return true;
		}
		if(null == obj || getClass() != obj.getClass()) {
			return false;
		}
		
		final PresenceStatus other = (PresenceStatus)obj;
		return (null == code) ? null == other.code : code.equals(other.code);
	}
}

package com.zalrelix.eim.service.msn;

/**
 * A property of a contact or of the owner, named on the wire by its code (PRP, BPR, SBP).
 */
public final class ListType {
	public static final ListType ALIAS = new ListType("ALIAS");
	public static final ListType FORWARD_LIST = new ListType("MFN");
	/** A contact's friendly name travels under the same code as the owner's. */
	public static final ListType FRIENDLY_NAME = FORWARD_LIST;
	public static final ListType PHONE_HOME = new ListType("PHH");
	public static final ListType PHONE_MOBILE = new ListType("PHM");
	public static final ListType PHONE_WORK = new ListType("PHW");

	private static final ListType[] ALL = { ALIAS, FORWARD_LIST, PHONE_HOME, PHONE_MOBILE, PHONE_WORK };

	private final String code;

	private ListType(String code) {
		this.code = code;
	}

	/** Returns null for an unknown code. */
	public static ListType fromCode(String code) {
		for (ListType type : ALL) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return code;
	}
}

/*
 * Defines five contact lists, each with a bit value, a two-letter code and a description. A static
 * map built at class load lets fromCode turn a code back into its constant, ignoring case.
 */
package com.zalrelix.eim.service.msn;

import java.util.HashMap;
import java.util.Map;

public class ContactListType {

	public static final ContactListType FORWARD = new ContactListType(
			0x0001, "FL", "Forward List");

	public static final ContactListType ALLOW = new ContactListType(
			0x0002, "AL", "Allow List");

	public static final ContactListType BLOCK = new ContactListType(
			0x0004, "BL", "Block List");

	public static final ContactListType REVERSE = new ContactListType(
			0x0008, "RL", "Reverse List");

	public static final ContactListType PENDING = new ContactListType(
			0x0010, "PL", "Pending List");

	/**
	 * Keys are upper-cased codes. The map is filled in the static block below, which runs after
	 * the constants because static initializers run in textual order.
	 */
	private static Map BY_CODE = new HashMap();

	static {
		BY_CODE.put(FORWARD.getCode().toUpperCase(), FORWARD);
		BY_CODE.put(ALLOW.getCode().toUpperCase(), ALLOW);
		BY_CODE.put(BLOCK.getCode().toUpperCase(), BLOCK);
		BY_CODE.put(REVERSE.getCode().toUpperCase(), REVERSE);
		BY_CODE.put(PENDING.getCode().toUpperCase(), PENDING);
	}

	/**
	 * Returns null for a null or unknown code; for example "fl" is upper-cased to "FL" and yields
	 * FORWARD.
	 */
	public static ContactListType fromCode(String code) {
		return (ContactListType) (code == null ? null : BY_CODE.get(code
				.toUpperCase()));
	}

	/**
	 * A distinct power of two per list (1, 2, 4, 8, 16), so values can be combined with bitwise
	 * OR.
	 */
	private int value;

	private String code;

	private String description;

	private ContactListType(int value, String code, String description) {
		this.value = value;
		this.code = code;
		this.description = description;
	}

	public int getValue() {
		return value;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return code + "<" + description + ">";
	}
}

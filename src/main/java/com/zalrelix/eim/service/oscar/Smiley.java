/*
 * Lists the smileys known to ICQ HTML encoding, each with one or more text aliases and a set id.
 * Aliases are compared with tokens ignoring case, and the first alias is the primary tag. The
 * primary tag is both the text emitted in place of any alias and the constant's toString. Every
 * constant uses the default set, whose id is a single space.
 */
package com.zalrelix.eim.service.oscar;

enum Smiley {
	SMILEY_1(":)", ":-)", "=)"), SMILEY_2(":(", ":-(", ";("), SMILEY_3("O:-)", "O=)"), SMILEY_4(";)",
				";-)"), SMILEY_5(":P", ":-P"), SMILEY_6(
				"8-)"), SMILEY_7(":D", ":-D"), SMILEY_8(":-["), SMILEY_9("=-O"), SMILEY_10(":-*",
																							":-{}"), SMILEY_11(":'(",
																												":'-("),
	SMILEY_12(":-X"), SMILEY_13(":-@", ">:o"), SMILEY_14(":-|"), SMILEY_15(":-\\",
																			":-/"), SMILEY_16("]:->"), SMILEY_17(
				"[:-}"), SMILEY_18("%)"), SMILEY_19(":-!"), SMILEY_20("@="), SMILEY_21(
				"@}->--"), SMILEY_22("*JOKINGLY*"), SMILEY_23("*KISSED*"), SMILEY_25("*STOP*"), SMILEY_26(
				"*KISSING*"), SMILEY_28("*DRINK*"), SMILEY_31("*SORRY*"), SMILEY_33("*ROFL*"), SMILEY_34(
				"*LOL*"), SMILEY_35("*PARDON*"), SMILEY_36("*NO*"), SMILEY_37("*CRAZY*"), SMILEY_38(":-$",
																									"*DONT_KNOW*",
																									"*UNKNOWN*"),
	SMILEY_39("*DANCE*"), SMILEY_40(
			"*YAHOO*"), SMILEY_41("*HI*"), SMILEY_42("*BYE*"), SMILEY_43("*YES*"), SMILEY_44(
			"*SCRATCH*"), SMILEY_45("*TIRED*"),;

	/**
	 * Returned in declaration order; SmileyParser takes the first constant that matches, so order
	 * decides the result if aliases ever overlap.
	 */
	public static final Smiley[] allSmileys() {
		return values().clone();
	}

	/**
	 * Looks up by constant name, not alias: "SMILEY_7" gives the smiley whose primary tag is ":D".
	 * An unknown name throws IllegalArgumentException.
	 */
	public static Smiley fromName(String name) {
		return Enum.valueOf(Smiley.class, name);
	}

	private final String[] tags;
	private final SmileySet set;

	Smiley(String... tags) {
		this(SmileySet.defaultSet(), tags);
	}

	/**
	 * A null set throws NullPointerException and an empty alias list throws
	 * IllegalArgumentException, so tags[0] always exists.
	 */
	Smiley(SmileySet set, String... tags) {
		if (null == set) {
			throw new NullPointerException("No smiley set uid specified");
		}
		if (null == tags || tags.length < 1) {
			throw new IllegalArgumentException("Empty tags for the smiley specified");
		}
		this.tags = tags;
		this.set = set;
	}

	/**
	 * @return the UID of smiley set; single space character is the default
	 */
	public String getSetId() {
		return set.toString();
	}

	/**
	 * @return array of all known aliases for smiley
	 */
	public String[] getTags() {
		// Returns the stored array itself, so writes to it change what matches and getPrimaryTag
		// see.
		return tags;
	}

	public String getPrimaryTag() {
		return tags[0];
	}

	/**
	 * @param tag which is matched against aliases of smiley, case ignored
	 * @return true if the tag matches any alias
	 */
	public boolean matches(String tag) {
		// ":p" matches SMILEY_5 and "*lol*" matches SMILEY_34.
		for (final String myTag : tags) {
			if (myTag.equalsIgnoreCase(tag)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getPrimaryTag();
	}

	private static class SmileySet {
		private final String id;

		SmileySet(final String id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return id;
		}

		/**
		 * Each call builds a new instance; only the id string " " is shared in meaning.
		 */
		static SmileySet defaultSet() {
			return new SmileySet(" ");
		}

		static SmileySet of(final String uid) {
			return new SmileySet(uid);
		}
	}
}

/*
 * Maps a Locale to a short numeric id from a fixed table, falling back to the default id 1033 when
 * the locale has no entry.
 */
package com.zalrelix.eim.util.bytes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LcidMapper {

	private static Map lcids;
	private static final short defaultLcid = 1033;

	static {
		lcids = new HashMap();

		lcids.put(Locale.ENGLISH, 1033);
		lcids.put(Locale.CHINA, 2052);
		lcids.put(Locale.JAPAN, 1041);
		lcids.put(Locale.KOREA, 1042);
		lcids.put(new Locale("pt", "BR", ""), 1046);
	}

	public static short getDefaultLcid() {
		return getLcid(Locale.getDefault());
	}

	public static short getLcid(Locale locale) {
		// Lookup needs exact Locale equality, so en_US finds no entry and gets the default.
		Integer id = (Integer) lcids.get(locale);
		if (id == null)
			return defaultLcid;
		else
			return id.shortValue();
	}

}

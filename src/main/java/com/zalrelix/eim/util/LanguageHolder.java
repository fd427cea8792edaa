/*
 * Captures the default locale's language in lower case once, at class load, so later
 * default-locale changes are not seen.
 */
package com.zalrelix.eim.util;

import java.util.Locale;

public class LanguageHolder {
	private static final LanguageHolder INSTANCE=new LanguageHolder();
	private final String lang;
	
	private LanguageHolder() {
		lang=Locale.getDefault().getLanguage().toLowerCase();
	}
	
	public static final LanguageHolder getInstance() {
		return INSTANCE;
	}

	public String getLanguage2() {
		return lang;
	}
}

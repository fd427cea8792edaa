/*
 * Supplies the settings for this service: a file-backed BaseProperties whose defaults are the base
 * defaults plus the host, port, client-version and account-creation entries.
 */
package com.zalrelix.eim.service.oscar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public final class AimSettings2 extends BaseProperties implements AimSettings
{
	public AimSettings2(final File file) {

		super(file, defaultSettings());
	}

	protected static Map defaultSettings() {

		// Starts from the base map, so any base entry with the same key is overridden here.
		final Map DEFAULTS = BaseProperties.defaultSettings();
		DEFAULTS.put("EIMAimClientVersionInfo", "");
		DEFAULTS.put("EIMAimHostMain", "login.oscar.aol.com");
		DEFAULTS.put("EIMAimPortMain", 5190);
		try {
			// The URL constructor throws a checked exception, so it is wrapped as an
			// ExceptionInInitializerError.
			DEFAULTS.put(URL_ACCOUNT_CREATE, new URL("https://new.aol.com/productsweb/"));
		} catch (MalformedURLException e) {
			throw new ExceptionInInitializerError(e);
		}
		return DEFAULTS;
	}
}

/*
 * Supplies ICQ defaults on top of the base settings: an empty client version string, the login
 * host and port, and the account-creation URL.
 */
package com.zalrelix.eim.service.oscar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public final class IcqProperties extends BaseProperties implements IcqConstants {
	public IcqProperties(File propertiesFile) {
		super(propertiesFile, defaultProperties());
	}

	protected static Map defaultProperties() {
		Map properties = BaseProperties.defaultSettings();
		properties.put("EIMIcqClientVersionInfo", "");
		properties.put("EIMIcqHostMain", "login.icq.com");
		properties.put("EIMIcqPortMain", 5190);
		try {
			properties.put("EIMOscarUrlAccountCreate", new URL("https://www.icq.com/register/"));
		}
		catch (MalformedURLException e) {
			// The URL is a fixed literal, so any failure to parse it surfaces as an initializer
			// error.
			throw new ExceptionInInitializerError(e);
		}
		return properties;
	}
}

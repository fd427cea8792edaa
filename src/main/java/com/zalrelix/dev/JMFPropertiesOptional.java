/*
 * Read-only typed view of a properties file that is loaded once in the constructor. Each typed
 * getter reads the raw string and converts it. The caller's default is returned when the key is
 * absent, and for boolean, int, long and URL also when the text does not parse.
 */
package com.zalrelix.dev;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Wrapper to get some values.
 */
public class JMFPropertiesOptional implements IJMFPropertiesOptional {

	private final Properties properties = new Properties();
	
	/**
	 * A null or nonexistent file leaves the properties empty, so every getter returns its default;
	 * load errors are only logged.
	 */
	public JMFPropertiesOptional(final File file) {
		if (null != file && file.exists()) {
			JMFCodecProperties.loadFromFile(file, properties);
		}
	}
	
	//
	// IJMFPropertiesOptional interface
	//
	@Override
	public String getProperty(final String strKeyUnique, final String defProperty) {
		return properties.getProperty(strKeyUnique, defProperty);
	}
	
	/**
	 * Only "true" or "false", in any case, are accepted; other text such as "yes" keeps the
	 * default.
	 */
	@Override
	public boolean getProperty(final String strKeyUnique, final boolean defProperty) {
		// The cast picks the String overload; a bare null would be ambiguous among the String,
		// File and URL overloads.
		final String strValue = getProperty(strKeyUnique, (String) null);
		boolean value = defProperty;
		if (null != strValue) {
			if (strValue.equalsIgnoreCase("false")) value = false;
			else if (strValue.equalsIgnoreCase("true")) value = true;
		}
		return value;
	}
	
	@Override
	public int getProperty(final String strKeyUnique, final int defProperty) {
		final String strValue = getProperty(strKeyUnique, (String) null);
		int value = defProperty;
		if (null != strValue) {
			try {
				// parseInt does not trim whitespace, so " 5" or an out-of-range value like
				// "3000000000" falls back to the default.
				value = Integer.parseInt(strValue);
			} catch (final NumberFormatException ex) {
				// ignore
			}
		}
		return value;
	}
	
	@Override
	public long getProperty(final String strKeyUnique, final long defProperty) {
		final String strValue = getProperty(strKeyUnique, (String) null);
		long value = defProperty;
		if (null != strValue) {
			try {
				value = Long.parseLong(strValue);
			} catch (final NumberFormatException ex) {
				// ignore
			}
		}
		return value;
	}

	
	@Override
	public File getProperty(final String strKeyUnique, final File defProperty) {
		final String strValue = getProperty(strKeyUnique, (String) null);
		File value = defProperty;
		if (null != strValue) {
			// Any present value is used, even an empty one, and a relative path resolves against
			// the working directory.
			value = new File(strValue);
		}
		return value;
	}

	@Override
	public URL getProperty(final String strKeyUnique, final URL defProperty) {
        final String strValue = getProperty(strKeyUnique, (String) null);
		URL value = defProperty;
		if (null != strValue) {
	    	try {
	    		// A malformed URL is logged as a warning and the default is returned.
	    		value = new URL(strValue);
	    	} catch (final MalformedURLException e) {
	    		JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, e);
	    	}
		}
		return value;
	}
}

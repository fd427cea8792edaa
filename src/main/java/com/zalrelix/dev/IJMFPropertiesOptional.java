/*
 * Declares typed lookups of a property by key, where the type of the caller's default value
 * chooses the overload and the return type.
 */
package com.zalrelix.dev;

import java.io.File;
import java.net.URL;

public interface IJMFPropertiesOptional {

	String getProperty(String strKeyUnique, String defProperty);
	boolean getProperty(String strKeyUnique, boolean defProperty);
	int getProperty(String strKeyUnique, int defProperty);
	long getProperty(String strKeyUnique, long defProperty);
	File getProperty(String strKeyUnique, File defProperty);
	URL getProperty(String strKeyUnique, URL defProperty);
}

/*
 * Declares the property keys OSCAR services read from their settings, covering picture limits,
 * text length, smiley conversion and the account-creation URL.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.util.PropertySource;

public interface OscarConfigKeys extends PropertySource
{
	/**
	 * Keys for the picture capability limits.
	 */
	public static final String	PICT_SIZE_MIN	= "EIMOscarCapsPictSizeMin";
	public static final String	PICT_SIZE_MAX	= "EIMOscarCapsPictSizeMax";
	public static final String	PICT_SIZE_PREF	= "EIMOscarCapsPictSizePref";
	public static final String	PICT_LIST_FORMAT	= "EIMOscarCapsPictListFormat";
	public static final String	PICT_SIZE_DATA_MAX	= "EIMOscarCapsPictSizeDataMax";

	public static final String	TEXT_LENGTH_MAX	= "EIMOscarCapsTextLengthMax";

	public static final String	HTML_CONVERT_SMILEYS	= "EIMOscarHtmlConvertSmileys";

	/**
	 * AimSettings2 gives this key a URL object as its default.
	 */
	public static final String	URL_ACCOUNT_CREATE	= "EIMOscarUrlAccountCreate";
}

package com.zalrelix.eim.util.text;

import com.zalrelix.eim.util.bytes.NumberUtil;

/**
 * Rules on normalized screen names.
 */
public final class ScreenNameUtil
{
	private ScreenNameUtil()
	{
	}

	/**
	 * @return <code>true</code> for a number (ICQ UIN) or a '+' phone number (SMS), which get
	 *         plain text messages only
	 */
	public static boolean isPlainTextOnly(String normalizedScreenName)
	{
		String name = normalizedScreenName.startsWith("+") ? normalizedScreenName.substring(1) : normalizedScreenName;
		return NumberUtil.isInteger(name);
	}
}

package com.zalrelix.eim.util.text;

/**
 * Screen name kinds.
 */
public final class ScreenNameUtil
{
    private ScreenNameUtil()
    {
    }

    /**
     * True for names whose clients send plain text only: ICQ numbers and SMS numbers ("+" and
     * digits).
     */
    public static boolean isPlainTextOnly(String normalizedName)
    {
        String digits = normalizedName.startsWith("+") ? normalizedName.substring(1) : normalizedName;
        return digits.length() > 0 && digits.chars().allMatch(Character::isDigit);
    }
}

package com.zalrelix.eim.service.oscar.client;

import java.util.Locale;

/**
 * An AIM screen name or ICQ number. Two screen names are equal when their normalized forms
 * (lower case, no spaces) are; the formatted form keeps the spacing and case the user chose.
 */
public final class ScreenName
{
    private final String formatted;
    private final String normalized;

    public ScreenName(String formatted)
    {
        if (null == formatted) throw new NullPointerException("formatted");
        this.formatted = formatted;
        this.normalized = normalize(formatted);
    }

    public static String normalize(String name)
    {
        return name.replace(" ", "").toLowerCase(Locale.US);
    }

    public String getName()
    {
        return formatted;
    }

    public String getNormalized()
    {
        return normalized;
    }

    public String normalize()
    {
        return normalized;
    }

    /** The ICQ number this name is, or -1 for an AIM screen name. */
    public long getIcqUin()
    {
        return normalized.length() > 0 && normalized.length() < 19 && normalized.chars().allMatch(Character::isDigit) ? Long.parseLong(normalized) : -1;
    }

    /** True when the name differs from this one at most in spacing and case. */
    public boolean equalsIgnoringFormat(String name)
    {
        return normalized.equals(normalize(name));
    }

    public boolean equals(Object other)
    {
        return other instanceof ScreenName && normalized.equals(((ScreenName) other).normalized);
    }

    public int hashCode()
    {
        return normalized.hashCode();
    }

    public String toString()
    {
        return formatted;
    }
}

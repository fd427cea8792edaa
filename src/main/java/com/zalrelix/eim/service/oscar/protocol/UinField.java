package com.zalrelix.eim.service.oscar.protocol;

/**
 * A screen name or ICQ number as SNACs carry it: a length byte and the ASCII name.
 */
public final class UinField
{
    private final String uin;

    public UinField(String uin)
    {
        this.uin = uin;
    }

    public String getUin()
    {
        return uin;
    }

    /** Bytes of the field as written: the length byte and the name. */
    public int getLength()
    {
        return 1 + uin.length();
    }
}

package com.zalrelix.eim.service.oscar.protocol.snac;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

/**
 * A buddy icon reference (BART id): type, flags and the hash; EMPTY is the hash of "no icon".
 */
public final class IconHashInfo
{
    public static final ByteBlock EMPTY = ByteBlock.wrap(new byte[] { 0x02, 0x01, (byte) 0xd2, 0x04, 0x72 });

    private final int type;
    private final int flags;
    private final ByteBlock data;

    public IconHashInfo(int type, int flags, ByteBlock data)
    {
        this.type = type;
        this.flags = flags;
        this.data = data;
    }

    public int getType()
    {
        return type;
    }

    /** 0x01 marks a static icon's MD5, other flags an animated icon's URL hash. */
    public int getFlags()
    {
        return flags;
    }

    public ByteBlock getData()
    {
        return data;
    }
}

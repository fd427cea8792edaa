package com.zalrelix.eim.service.oscar.data.info;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.snac.IconHashInfo;

/**
 * A value the stored list keeps for a buddy, such as the hash of its icon.
 */
public final class DetailValue
{
    /** The icon hash of "no icon". */
    public static final ByteBlock DEFAULT_VALUE = IconHashInfo.EMPTY;

    private final int type;
    private final ByteBlock value;

    public DetailValue(int type, ByteBlock value)
    {
        this.type = type;
        this.value = value;
    }

    public int getType()
    {
        return type;
    }

    public ByteBlock getValue()
    {
        return value;
    }
}

package com.zalrelix.eim.service.oscar.protocol.snac;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;

import java.nio.charset.StandardCharsets;

/**
 * A user info block as the server sends it (own info 01/0F, buddy arrival 03/0B, location 02/06):
 * the formatted screen name, the warning level (not kept) and a chain of TLVs (0x01 user class, 0x03 online
 * since, 0x04 idle minutes, 0x06 ICQ status, 0x0A external address, 0x0D capabilities).
 */
public final class UserInfo
{
    private final String screenName;
    private final TlvBlock tlvs;
    private final int totalSize;

    private UserInfo(String screenName, TlvBlock tlvs, int totalSize)
    {
        this.screenName = screenName;
        this.tlvs = tlvs;
        this.totalSize = totalSize;
    }

    public static UserInfo read(ByteBlock block)
    {
        int snLength = block.get(0);
        String screenName = new String(block.slice(1, snLength).toByteArray(), StandardCharsets.US_ASCII);
        int count = block.getUShort(3 + snLength);
        TlvBlock tlvs = TlvParser.parse(block.sliceFrom(5 + snLength), count);
        return new UserInfo(screenName, tlvs, 5 + snLength + tlvs.getLength());
    }

    public String getScreenName()
    {
        return screenName;
    }

    public TlvBlock getTlvs()
    {
        return tlvs;
    }

    /** Bytes the block took where it was read. */
    public int getTotalSize()
    {
        return totalSize;
    }

    public String toString()
    {
        return "UserInfo[" + screenName + " " + tlvs + "]";
    }
}

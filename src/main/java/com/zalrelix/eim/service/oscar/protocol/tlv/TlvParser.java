package com.zalrelix.eim.service.oscar.protocol.tlv;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

/**
 * Reads TLV chains from byte blocks.
 */
public final class TlvParser
{
    private TlvParser()
    {
    }

    /** An empty chain to fill and write. */
    public static TlvBlock newBlock()
    {
        return new TlvBlock();
    }

    /** Reads TLVs until the block ends. */
    public static TlvBlock parse(ByteBlock block)
    {
        return parse(block, Integer.MAX_VALUE);
    }

    /** Reads at most count TLVs from the start of the block; getLength() tells the bytes used. */
    public static TlvBlock parse(ByteBlock block, int count)
    {
        TlvBlock chain = new TlvBlock();
        int pos = 0;
        while (chain.getCount() < count && pos + 4 <= block.getLength())
        {
            int type = block.getUShort(pos);
            int len = block.getUShort(pos + 2);
            if (pos + 4 + len > block.getLength()) break;
            chain.add(new Tlv(type, block.slice(pos + 4, len)));
            pos += 4 + len;
        }
        return chain;
    }
}

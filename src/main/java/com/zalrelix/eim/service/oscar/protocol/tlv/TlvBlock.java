package com.zalrelix.eim.service.oscar.protocol.tlv;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered chain of TLVs, read from a block or built for writing. A type may occur more than
 * once; the lookups return its first occurrence.
 */
public class TlvBlock
{
    private final List<Tlv> tlvs = new ArrayList<Tlv>();
    private int totalSize;

    public TlvBlock()
    {
    }

    /** Reads TLVs until the block ends. */
    public static TlvBlock read(ByteBlock block)
    {
        return read(block, Integer.MAX_VALUE);
    }

    /** Reads at most count TLVs from the start of the block; getTotalSize() tells the bytes used. */
    public static TlvBlock read(ByteBlock block, int count)
    {
        TlvBlock chain = new TlvBlock();
        int pos = 0;
        while (chain.tlvs.size() < count && pos + 4 <= block.getLength())
        {
            int type = block.getUShort(pos);
            int len = block.getUShort(pos + 2);
            if (pos + 4 + len > block.getLength()) break;
            chain.add(new Tlv(type, block.slice(pos + 4, len)));
            pos += 4 + len;
        }
        return chain;
    }

    public void add(Tlv tlv)
    {
        tlvs.add(tlv);
        totalSize += tlv.getTotalSize();
    }

    public Tlv get(int type)
    {
        for (Tlv tlv : tlvs)
        {
            if (tlv.getType() == type) return tlv;
        }
        return null;
    }

    public boolean has(int type)
    {
        return get(type) != null;
    }

    public String getString(int type)
    {
        Tlv tlv = get(type);
        return tlv == null ? null : tlv.getDataAsString();
    }

    /** The number value of the type, or the default when it is absent. */
    public long getNumber(int type, long defaultValue)
    {
        Tlv tlv = get(type);
        return tlv == null ? defaultValue : tlv.getDataAsNumber();
    }

    public List<Tlv> getTlvs()
    {
        return Collections.unmodifiableList(tlvs);
    }

    public int getCount()
    {
        return tlvs.size();
    }

    /** Bytes of the whole chain as written. */
    public int getTotalSize()
    {
        return totalSize;
    }

    public void write(OutputStream out) throws IOException
    {
        for (Tlv tlv : tlvs) tlv.write(out);
    }

    public String toString()
    {
        return "TlvBlock" + tlvs;
    }
}

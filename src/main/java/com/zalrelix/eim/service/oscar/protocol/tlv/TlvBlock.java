package com.zalrelix.eim.service.oscar.protocol.tlv;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered chain of TLVs, read by TlvParser or built for writing. A type may occur more than
 * once; the lookups return its first occurrence.
 */
public class TlvBlock
{
    private final List<Tlv> tlvs = new ArrayList<Tlv>();
    private int length;

    public void add(Tlv tlv)
    {
        tlvs.add(tlv);
        length += tlv.getLength();
    }

    public Tlv getTlv(int type)
    {
        for (Tlv tlv : tlvs)
        {
            if (tlv.getType() == type) return tlv;
        }
        return null;
    }

    public boolean has(int type)
    {
        return getTlv(type) != null;
    }

    /** The value in US-ASCII, or null when the type is absent. */
    public String getString(int type)
    {
        Tlv tlv = getTlv(type);
        return tlv == null ? null : tlv.getDataAsString();
    }

    /** The value in UTF-8, or null when the type is absent. */
    public String getRawString(int type)
    {
        Tlv tlv = getTlv(type);
        return tlv == null ? null : new String(tlv.getData().toByteArray(), StandardCharsets.UTF_8);
    }

    /** The number value of the type, or -1 when it is absent. */
    public long getNumber(int type)
    {
        Tlv tlv = getTlv(type);
        return tlv == null ? -1 : tlv.getDataAsNumber();
    }

    public int getByte(int type)
    {
        return (int) getNumber(type);
    }

    public int getShort(int type)
    {
        return (int) getNumber(type);
    }

    public int getInt(int type)
    {
        return (int) getNumber(type);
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
    public int getLength()
    {
        return length;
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

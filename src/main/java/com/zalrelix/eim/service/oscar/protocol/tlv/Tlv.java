package com.zalrelix.eim.service.oscar.protocol.tlv;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One type-length-value record: a 16-bit type, a 16-bit length and the value bytes, big-endian.
 */
public final class Tlv
{
    private final int type;
    private final ByteBlock data;

    public Tlv(int type, ByteBlock data)
    {
        this.type = type;
        this.data = data;
    }

    public Tlv(int type, byte[] data)
    {
        this(type, ByteBlock.wrap(data));
    }

    /** The text in US-ASCII. */
    public static Tlv fromString(int type, String value)
    {
        return new Tlv(type, value.getBytes(StandardCharsets.US_ASCII));
    }

    /** The text in UTF-8. */
    public static Tlv fromRawString(int type, String value)
    {
        return new Tlv(type, value.getBytes(StandardCharsets.UTF_8));
    }

    public static Tlv fromByte(int type, int value)
    {
        return new Tlv(type, new byte[] { (byte) value });
    }

    /** A 16-bit value. */
    public static Tlv fromWord(int type, int value)
    {
        return new Tlv(type, new byte[] { (byte) (value >> 8), (byte) value });
    }

    /** A 16-bit value. */
    public static Tlv ofInts(int type, int value)
    {
        return fromWord(type, value);
    }

    /** A 32-bit value. */
    public static Tlv fromInt(int type, long value)
    {
        return new Tlv(type, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
    }

    public int getType()
    {
        return type;
    }

    public ByteBlock getData()
    {
        return data;
    }

    public ByteBlock getCookie()
    {
        return data;
    }

    public String getDataAsString()
    {
        return new String(data.toByteArray(), StandardCharsets.US_ASCII);
    }

    /** The value as an unsigned number of its own length (1, 2 or 4 bytes), or -1 for another length. */
    public long getDataAsNumber()
    {
        switch (data.getLength())
        {
            case 1: return data.get(0);
            case 2: return data.getUShort(0);
            case 4: return data.getUInt(0);
            default: return -1;
        }
    }

    /** Bytes of the record as written: the 4-byte header and the value. */
    public int getLength()
    {
        return 4 + data.getLength();
    }

    public void write(OutputStream out) throws IOException
    {
        out.write(type >> 8);
        out.write(type);
        out.write(data.getLength() >> 8);
        out.write(data.getLength());
        data.writeTo(out);
    }

    public String toString()
    {
        return "Tlv[0x" + Integer.toHexString(type) + " " + data + "]";
    }
}

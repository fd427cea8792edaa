/*
 * Reads 16-bit little-endian values from a stream, splits an int into two little-endian bytes and
 * reads a block byte as a short.
 */
package com.zalrelix.eim.util.exception;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unsigned bytes and little-endian 16-bit values, as the ICQ meta records carry them.
 */
public final class ShortUtil
{
    private ShortUtil()
    {
    }

    public static short readUnsignedByte(ByteBlock block, int offset)
    {
        return (short) block.get(offset);
    }

    public static int readUnsignedShort(InputStream in) throws IOException
    {
        int low = in.read();
        int high = in.read();
        // read gives -1 at the end of the stream, so a negative OR means a byte was missing.
        if ((low | high) < 0) throw new EOFException();
        // Bytes 0x34 then 0x12 give 0x1234.
        return (high << 8) | low;
    }

    public static byte[] toBytes(int value)
    {
        // Bits above the low 16 are dropped: 0x12345 gives 0x45, 0x23.
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }
}

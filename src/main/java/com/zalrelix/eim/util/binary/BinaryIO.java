/*
 * Reads little-endian numbers from byte blocks and writes them to streams, low byte first. Words
 * are built from bytes, and dwords from two words.
 */
package com.zalrelix.eim.util.binary;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Little-endian bytes, words (16 bit) and dwords (32 bit) of the ICQ meta records.
 */
public final class BinaryIO
{
    private BinaryIO()
    {
    }

    public static int readByte(ByteBlock block, int offset)
    {
        return block.get(offset);
    }

    public static int readWord(ByteBlock block, int offset)
    {
        // With get giving 0x34 and then 0x12, the result is 0x1234.
        return block.get(offset) | (block.get(offset + 1) << 8);
    }

    public static long readDword(ByteBlock block, int offset)
    {
        return readWord(block, offset) | ((long) readWord(block, offset + 2) << 16);
    }

    public static void writeByte(OutputStream out, int value) throws IOException
    {
        out.write(value);
    }

    public static void writeWord(OutputStream out, int value) throws IOException
    {
        out.write(value);
        // OutputStream.write keeps only the low 8 bits, so 0x1234 goes out as 0x34, 0x12.
        out.write(value >> 8);
    }

    public static void writeDword(OutputStream out, long value) throws IOException
    {
        writeWord(out, (int) value);
        writeWord(out, (int) (value >> 16));
    }
}

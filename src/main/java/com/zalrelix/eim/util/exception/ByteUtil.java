/*
 * Converts between Java values and the big-endian bytes of the OSCAR format. Reads delegate to
 * ByteBlock, writes build the bytes with shifts, high byte first, and strings are encoded as
 * US-ASCII or UTF-8.
 */
package com.zalrelix.eim.util.exception;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian (network order) numbers and strings of the OSCAR wire format, in byte blocks and
 * streams.
 */
public final class ByteUtil
{
    private ByteUtil()
    {
    }

    public static int readByte(ByteBlock block, int offset)
    {
        return block.get(offset);
    }

    public static int readShort(ByteBlock block, int offset)
    {
        return block.getUShort(offset);
    }

    public static long readUnsignedInt(ByteBlock block, int offset)
    {
        return block.getUInt(offset);
    }

    public static byte[] shortToBytes(int value)
    {
        // High byte first, and only the low 16 bits are kept: 0x1234 gives 12 34.
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static byte[] unsignedIntToBytes(long value)
    {
        // Only the low 32 bits are kept: 0xCAFEBABEL gives CA FE BA BE.
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    public static void writeByte(OutputStream out, int value) throws IOException
    {
        out.write(value);
    }

    public static void writeShort(OutputStream out, int value) throws IOException
    {
        out.write(shortToBytes(value));
    }

    public static void writeInt(OutputStream out, long value) throws IOException
    {
        out.write(unsignedIntToBytes(value));
    }

    public static void writeUnsignedInt(OutputStream out, long value) throws IOException
    {
        // Writes the same four bytes as writeInt.
        writeInt(out, value);
    }

    /** The text in US-ASCII. */
    public static byte[] stringToBytes(String text)
    {
        // String.getBytes turns characters outside US-ASCII into the charset's replacement byte
        // '?'.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] encodeAscii(String text)
    {
        return stringToBytes(text);
    }

    /** The text in UTF-8, the encoding of free text (authorization reasons). */
    public static byte[] encodeString(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String decodeString(ByteBlock block)
    {
        // Malformed UTF-8 sequences decode to U+FFFD instead of throwing.
        return new String(block.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String readAscii(ByteBlock block)
    {
        return new String(block.toByteArray(), StandardCharsets.US_ASCII);
    }

    /** The block's text up to its first zero byte, in US-ASCII. */
    public static String readString(ByteBlock block)
    {
        byte[] bytes = block.toByteArray();
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) end++;
        return new String(bytes, 0, end, StandardCharsets.US_ASCII);
    }
}

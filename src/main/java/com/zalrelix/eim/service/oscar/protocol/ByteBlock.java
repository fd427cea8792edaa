/*
 * Wraps a byte array with an offset and length, so every slice reads the same array through its
 * own window. get checks the index against the slice's length and returns an unsigned byte.
 * getUShort and getUInt build on get, and equals and hashCode compare copies of the contents.
 */
package com.zalrelix.eim.service.oscar.protocol;

import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;

/**
 * An immutable run of bytes: a FLAP or SNAC body, a TLV value, a login cookie or a hash. Slices
 * share the array; nothing writes into it after wrapping.
 */
public final class ByteBlock
{
    /**
     * Has length zero, so get throws for any index, but slice(0, 0) works.
     */
    public static final ByteBlock EMPTY = new ByteBlock(new byte[0], 0, 0);

    private final byte[] data;
    private final int offset;
    private final int length;

    private ByteBlock(byte[] data, int offset, int length)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public static ByteBlock wrap(byte[] bytes)
    {
        // Keeps the caller's array as given and copies nothing.
        return new ByteBlock(bytes, 0, bytes.length);
    }

    public int getLength()
    {
        return length;
    }

    public int length()
    {
        return length;
    }

    public int get(int index)
    {
        if (index < 0 || index >= length) throw new IndexOutOfBoundsException("index " + index + " of " + length);
        // Masking turns the signed byte into 0 to 255; a byte of -1 reads as 255.
        return data[offset + index] & 0xff;
    }

    /** Unsigned big-endian 16-bit value at the index. */
    public int getUShort(int index)
    {
        // Bytes 0x01 0x02 give (1 << 8) | 2 = 258; get checks index + 1 as well.
        return (get(index) << 8) | get(index + 1);
    }

    /** Unsigned big-endian 32-bit value at the index. */
    public long getUInt(int index)
    {
        // The cast to long before shifting keeps high values positive; ff ff ff ff gives
        // 4294967295.
        return ((long) getUShort(index) << 16) | getUShort(index + 2);
    }

    public ByteBlock slice(int start, int len)
    {
        // On a block of length 5, slice(2, 3) is allowed and slice(3, 3) throws. Adding offset
        // makes a slice of a slice point into the shared array.
        if (start < 0 || len < 0 || start + len > length) throw new IndexOutOfBoundsException(start + "+" + len + " of " + length);
        return new ByteBlock(data, offset + start, len);
    }

    public ByteBlock sliceFrom(int start)
    {
        // sliceFrom(length) gives an empty block; a start past the length makes len negative, so
        // slice throws.
        return slice(start, length - start);
    }

    public byte[] toByteArray()
    {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public void writeTo(OutputStream out) throws IOException
    {
        out.write(data, offset, length);
    }

    public static InputStream toInputStream(ByteBlock block)
    {
        return new ByteArrayInputStream(block.data, block.offset, block.length);
    }

    /** The parts one after the other; a part is a ByteBlock, a Tlv or a TlvBlock. */
    public static ByteBlock concat(Collection parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            for (Object part : parts)
            {
                if (part instanceof ByteBlock) ((ByteBlock) part).writeTo(out);
                else if (part instanceof Tlv) ((Tlv) part).write(out);
                else ((TlvBlock) part).write(out);
            }
        }
        catch (IOException e)
        {
            // An IOException is rethrown unchecked, so concat declares none; a part that is
            // neither ByteBlock nor Tlv is cast to TlvBlock and throws ClassCastException
            // otherwise.
            throw new IllegalStateException(e);
        }
        return wrap(out.toByteArray());
    }

    public boolean equals(Object other)
    {
        // Compares contents only, so blocks from different arrays or offsets with the same bytes
        // are equal; each call copies both.
        return other instanceof ByteBlock && Arrays.equals(toByteArray(), ((ByteBlock) other).toByteArray());
    }

    public int hashCode()
    {
        return Arrays.hashCode(toByteArray());
    }

    public String toString()
    {
        StringBuilder text = new StringBuilder("ByteBlock[");
        // Prints up to the first 32 bytes as hex and marks longer blocks with "...".
        for (int i = 0; i < length && i < 32; i++) text.append(String.format("%02x", get(i)));
        return text.append(length > 32 ? "...]" : "]").toString();
    }
}

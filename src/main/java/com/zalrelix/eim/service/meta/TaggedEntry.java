package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.util.binary.BinaryIO;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One field of a set-info request: a little-endian tag, length and value.
 */
final class TaggedEntry
{
    private final int tag;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    TaggedEntry(int tag)
    {
        this.tag = tag;
    }

    void putByte(int value)
    {
        data.write(value);
    }

    void putWord(int value)
    {
        data.write(value);
        data.write(value >> 8);
    }

    /** A little-endian length that counts a closing zero, the text and the zero. */
    void putString(String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putWord(bytes.length + 1);
        data.write(bytes, 0, bytes.length);
        data.write(0);
    }

    /** Writes the tag, the data length and the data, little-endian. */
    void write(OutputStream out) throws IOException
    {
        BinaryIO.writeWord(out, tag);
        BinaryIO.writeWord(out, data.size());
        data.writeTo(out);
    }
}

/*
 * Numbers go through BinaryIO's little-endian dwords; strings are read and written here as UTF-8.
 */
package com.zalrelix.eim.util.bytes;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.util.binary.BinaryIO;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The ICQ meta record values: little-endian 32-bit numbers and strings with a little-endian
 * 16-bit length that counts a closing zero byte.
 */
public final class StreamUtil
{
    private StreamUtil()
    {
    }

    public static long readLong(ByteBlock block, int offset)
    {
        return BinaryIO.readDword(block, offset);
    }

    public static void writeLong(OutputStream out, long value) throws IOException
    {
        BinaryIO.writeDword(out, value);
    }

    public static String readString(InputStream in) throws IOException
    {
        int low = in.read();
        int high = in.read();
        // read gives -1 at end of stream and 0 to 255 otherwise, so the OR is negative only when
        // either byte is missing.
        if ((low | high) < 0) throw new EOFException();
        byte[] bytes = new byte[(high << 8) | low];
        int read = 0;
        // read may return fewer bytes than asked, so the loop runs until the whole length has been
        // read.
        while (read < bytes.length)
        {
            int n = in.read(bytes, read, bytes.length - read);
            if (n < 0) throw new EOFException();
            read += n;
        }
        // Drop one closing zero if present: length 5 with "abcd\0" gives "abcd", and length 0
        // gives an empty string.
        int end = bytes.length > 0 && bytes[bytes.length - 1] == 0 ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    public static void writeString(OutputStream out, String text) throws IOException
    {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        // The length counts the closing zero, so null and "" both go out as 01 00 00.
        BinaryIO.writeWord(out, bytes.length + 1);
        out.write(bytes);
        out.write(0);
    }
}

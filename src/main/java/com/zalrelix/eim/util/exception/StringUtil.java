package com.zalrelix.eim.util.exception;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.UinField;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Screen names (a length byte and the ASCII name) and text of the OSCAR wire format.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /** The screen name at the start of the block, or null when the block holds none. */
    public static UinField parseUin(ByteBlock block)
    {
        if (block.getLength() < 1 || block.getLength() < 1 + block.get(0)) return null;
        return new UinField(new String(block.slice(1, block.get(0)).toByteArray(), StandardCharsets.US_ASCII));
    }

    public static void writeUin(OutputStream out, String uin) throws IOException
    {
        byte[] bytes = uin.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes.length);
        out.write(bytes);
    }

    public static String readString(ByteBlock block, String charset)
    {
        return new String(block.toByteArray(), Charset.forName(charset));
    }
}

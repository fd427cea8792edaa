/*
 * Decodes a whole byte block as text in a charset named by the caller; Charset.forName throws on
 * an unknown name.
 */
package com.zalrelix.eim.util.binary;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.nio.charset.Charset;

/**
 * Text of byte blocks.
 */
public final class TextUtil
{
    private TextUtil()
    {
    }

    public static String decode(ByteBlock block, String charset)
    {
        return new String(block.toByteArray(), Charset.forName(charset));
    }
}

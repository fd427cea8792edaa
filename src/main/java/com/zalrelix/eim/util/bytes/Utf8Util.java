package com.zalrelix.eim.util.bytes;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class Utf8Util
{
	/** UTF-8 converter. */
	private static final CharsetCodec	utf8Coder;

	static
	{
		// One codec instance is shared by every caller of this class.
		utf8Coder = new CharsetCodec( "UTF-8" );
	}

	/**
	 * Converts the given UTF16 char-buffer to a UTF8 byte-buffer.
	 */
	public static ByteBuffer encode(CharBuffer buf)
	{
		return utf8Coder.encode( buf );
	}

	/**
	 * Converts the given string to a byte buffer.
	 */
	public static ByteBuffer encode(String str)
	{
		return utf8Coder.encodeString( str );
	}

	/**
	 * Converts the given string to byte-buffer chunks.
	 */
	public static ByteBuffer[] encodeChunked(String str, int chunkSize)
	{
		return utf8Coder.encodeChunks( CharBuffer.wrap( str ), chunkSize );
	}

	/**
	 * Converts the given string to an array of bytes.
	 */
	public static byte[] toBytes(String str)
	{
		ByteBuffer buf;
		byte[] data;

		// Copies the encoded buffer's remaining bytes into an array of exactly that length.
		buf = encode( str );

		data = new byte[buf.remaining()];
		buf.get( data );

		return data;
	}

	/**
	 * Converts the given buffer to a string.
	 */
	public static String decode(ByteBuffer buf)
	{
		return utf8Coder.decode( buf ).toString();
	}

	/**
	 * Converts the given array of bytes into a string.
	 */
	public static String decode(byte[] data)
	{
		return decode( ByteBuffer.wrap( data ) );
	}

	/**
	 * Converts the given array of bytes into a string.
	 */
	public static String decode(byte[] data, int offset, int length)
	{
		// Only data[offset, offset+length) is decoded. Out-of-range bounds make ByteBuffer.wrap
		// throw IndexOutOfBoundsException.
		return decode( ByteBuffer.wrap( data, offset, length ) );
	}
}

/*
 * Checks UTF-8 conversion with Utf8Util: whole and ranged decoding, and chunked encoding in which
 * no chunk may split a multibyte character. It also checks quoted-printable decoding of =XX
 * escapes and underscores.
 */
package com.zalrelix.eim.util.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * MSN wire text: UTF-8 conversion and chunking, quoted-printable mail subjects.
 */
public class BytesTest {

	/**
	 * Mixes 1-, 2-, 3- and 4-byte UTF-8 characters (é, ö, €, and a surrogate pair), so chunk edges
	 * must fall between characters.
	 */
	private static final String TEXT = "h\u00e9llo w\u00f6rld \u20ac \uD83D\uDE00!";

	@Test
	public void utf8RoundTripsAndChunksSplitNoCharacter() {
		byte[] data = Utf8Util.toBytes(TEXT);
		assertEquals(TEXT, Utf8Util.decode(data));
		// Offset 7 skips h(1) é(2) llo(3) and a space(1); length 6 covers w(1) ö(2) rld(3).
		assertEquals("w\u00f6rld", Utf8Util.decode(data, 7, 6));

		// With a 4-byte limit the 4-byte surrogate pair fills a chunk exactly; decoding each chunk
		// alone gives TEXT back only if no chunk cut a character.
		ByteBuffer[] chunks = Utf8Util.encodeChunked(TEXT, 4);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		StringBuilder decodedOneByOne = new StringBuilder();
		for (ByteBuffer chunk : chunks) {
			assertTrue(chunk.remaining() <= 4);
			byte[] part = new byte[chunk.remaining()];
			chunk.get(part);
			joined.write(part, 0, part.length);
			decodedOneByOne.append(Utf8Util.decode(part));
		}
		assertArrayEquals(data, joined.toByteArray());
		assertEquals(TEXT, decodedOneByOne.toString());
	}

	@Test
	public void quotedPrintableDecodesEscapesAndUnderscores() {
		// An underscore decodes to a space, and each =XX to the byte with that hex value.
		assertEquals("Re: =?hello!", QuotedPrintable.decodeString("Re:_=3D=3Fhello=21"));
		// The single byte 0xE9 must come out as é, which a one-byte-per-character charset gives
		// and UTF-8 would not.
		assertEquals("caf\u00e9", QuotedPrintable.decodeBytes(new byte[] {'c', 'a', 'f', '=', 'E', '9'}));
	}
}

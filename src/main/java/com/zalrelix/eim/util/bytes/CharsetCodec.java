package com.zalrelix.eim.util.bytes;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Charset codec that caches its encoders and decoders per thread.
 */
public final class CharsetCodec {

	/**
	 * A codec for the system's default encoding, sharable by all threads.
	 */
	public static final CharsetCodec SYSTEM = new CharsetCodec(System
			.getProperty("file.encoding"));

	/**
	 * A codec for the UTF-8 encoding, sharable by all threads.
	 */
	public static final CharsetCodec UTF8 = new CharsetCodec("UTF-8");

	/**
	 * The charset.
	 */
	private Charset charset;

	/**
	 * Per-thread cached encoder.
	 */
	private ThreadLocal encoders = new ThreadLocal();

	/**
	 * Per-thread cached decoder.
	 */
	private ThreadLocal decoders = new ThreadLocal();

	/**
	 * @param tl
	 * @return the soft reference-cached object contained in the given thread
	 *         local.
	 */
	private static Object getCached(final ThreadLocal tl) {
		// Returns null when nothing is cached on this thread or the soft reference has been
		// cleared.
		final SoftReference sr = (SoftReference) tl.get();
		if (sr != null) {
			return sr.get();
		}
		return null;
	}

	/**
	 * Caches the given object with the given thread-local.
	 * 
	 * @param tl
	 * @param o
	 */
	private static void setCached(final ThreadLocal tl, final Object o) {
		tl.set(new SoftReference(o));
	}

	/**
	 * Creates a codec with given charset name.
	 * 
	 * @param charsetName
	 *            the charset name
	 */
	public CharsetCodec(final String charsetName) {
		// An unsupported name throws here. SYSTEM therefore requires file.encoding to name a
		// supported charset.
		this.charset = Charset.forName(charsetName);
	}

	/**
	 * Gets the charset name.
	 * 
	 * @return the charset name
	 */
	public String getCharsetName() {
		return charset.name();
	}

	/**
	 * Gets or creates the encoder for this thread.
	 * 
	 * @return encoder for this thread
	 */
	private CharsetEncoder getEncoder() {
		CharsetEncoder encoder = (CharsetEncoder) getCached(encoders);
		if (encoder == null) {
			// With REPLACE, malformed or unmappable input is replaced instead of throwing.
			encoder = charset.newEncoder().onMalformedInput(
					CodingErrorAction.REPLACE).onUnmappableCharacter(
					CodingErrorAction.REPLACE);
			setCached(encoders, encoder);
		}
		return encoder;
	}

	/**
	 * Gets or creates the decoder for this thread.
	 * 
	 * @return decoder for this thread
	 */
	private CharsetDecoder getDecoder() {
		CharsetDecoder decoder = (CharsetDecoder) getCached(decoders);
		if (decoder == null) {
			decoder = charset.newDecoder().onMalformedInput(
					CodingErrorAction.REPLACE).onUnmappableCharacter(
					CodingErrorAction.REPLACE);
			setCached(decoders, decoder);
		}
		return decoder;
	}

	/*-------------------------------*/
	/* encoding: CharBuffer to ByteBuffer */
	/*-------------------------------*/

	/**
	 * Encodes the given text to a byte buffer.
	 * 
	 * @param text
	 *            the text to encode
	 * @return the encoded text
	 */
	public ByteBuffer encodeString(final String text) {
		final CharBuffer buffer = CharBuffer.wrap(text);
		return encode(buffer);
	}

	/**
	 * Encodes the given character buffer into a byte buffer.
	 * 
	 * @param in
	 *            the character buffer to encode.
	 * @return a byte buffer with the encoded input
	 */
	public ByteBuffer encode(final CharBuffer in) {
		final CharsetEncoder encoder = getEncoder();
		int bytes_needed = 0;
		if (in.remaining() > 0) {
			// The cast truncates. For example, 1 char at an average of 0.5 gives 0, in which case
			// the maximum per char is used instead.
			bytes_needed = (int) (in.remaining() * encoder
					.averageBytesPerChar());
			if (bytes_needed == 0) {
				bytes_needed = (int) (in.remaining() * encoder
						.maxBytesPerChar());
			}
		}
		ByteBuffer out = ByteBuffer.allocate(bytes_needed);
		// Empty input returns an empty buffer without touching the encoder.
		if (bytes_needed == 0) {
			// return empty buffer
			return out;
		}

		// The encoder is reused by this thread, so state left over from an earlier call must be
		// cleared.
		encoder.reset();
		while (true) {
			CoderResult result = null;
			if (in.hasRemaining()) {
				result = encoder.encode(in, out, true);
			} else {
				// After all input is consumed, flush writes any pending output. An underflow from
				// flush means encoding is complete.
				result = encoder.flush(out);
			}
			if (result.isUnderflow()) {
				// After the flip, the data runs from 0 to the limit. The capacity may be larger.
				out.flip();
				return out;
			} else if (result.isOverflow()) {
				// need a bigger buffer
				bytes_needed *= 2;
				// Flip makes the bytes written so far readable, so they can be copied into the
				// larger buffer. Encoding then resumes after them.
				out.flip();
				out = ByteBuffer.allocate(bytes_needed).put(out);
			}
		}
	}

	/**
	 * Encodes a {@link CharBuffer} into {@link ByteBuffer} chunks of given size.<br>
	 * The last chunk might be shorter than that.
	 * 
	 * @param chars to split into chunks
	 * @param chunkSize desired chunk size (must be at least equal to the
	 *            encoder's {@link CharsetEncoder#maxBytesPerChar()} value)
	 * @return chunks
	 */
	public ByteBuffer[] encodeChunks(final CharBuffer chars, final int chunkSize) {
		// chunkSize must be at least maxBytesPerChar. If a chunk overflows while still empty, the
		// loop ends and the rest of chars is not encoded. Empty input yields one empty chunk.
		final CharsetEncoder encoder = getEncoder();
		encoder.reset();
		final Collection chunks = new ArrayList();
		while (true) {
			ByteBuffer chunk = ByteBuffer.allocate(chunkSize);
			// Reads from chars' current position and advances it.
			CoderResult result = encoder.encode(chars, chunk, true);
			if (result.isUnderflow()) {
				encoder.flush(chunk);
				chunk.flip();
				chunks.add(chunk);
				break;
			} else if (result.isOverflow()) {
				if (chunk.position() != 0) {
					// the last chunk was full, but there seems to be more data.
					// add this chunk to the set of chunks.
					chunk.flip();
					chunks.add(chunk);
				} else {
					break;
				}
			}
		}
		return (ByteBuffer[]) chunks.toArray(new ByteBuffer[0]);
	}

	/*-------------------------------*/
	/* decoding: ByteBuffer to CharBuffer */
	/*-------------------------------*/

	/**
	 * Decodes the given bytes to a character sequence.
	 * 
	 * @param bytes
	 *            the bytes to decode
	 * @return the decoded text
	 */
	public CharBuffer decodeBytes(final byte[] bytes) {
		final ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return decode(buffer);
	}

	/**
	 * Decodes the given byte buffer into a character buffer.
	 * 
	 * @param in
	 *            the byte buffer to decode
	 * @return a char buffer with the decoded input
	 */
	public CharBuffer decode(final ByteBuffer in) {
		final CharsetDecoder decoder = getDecoder();
		int chars_needed = 0;
		if (in.remaining() > 0) {
			chars_needed = (int) (in.remaining() * decoder
					.averageCharsPerByte());
			if (chars_needed == 0) {
				chars_needed = (int) (in.remaining() * decoder
						.maxCharsPerByte());
			}
		}
		// Same sizing as encode: if the average estimate truncates to 0, the maximum chars per
		// byte is used.
		CharBuffer out = CharBuffer.allocate(chars_needed);

		if (chars_needed == 0) {
			// return empty buffer
			return out;
		}

		// The decoder is reused by this thread, so state from an earlier call must be cleared
		// first.
		decoder.reset();
		while (true) {
			CoderResult result = null;
			if (in.hasRemaining()) {
				result = decoder.decode(in, out, true);
			} else {
				result = decoder.flush(out);
			}
			if (result.isUnderflow()) {
				out.flip();
				return out;
			} else if (result.isOverflow()) {
				// need a bigger buffer
				chars_needed *= 2;
				out.flip();
				// The chars decoded so far are copied into a buffer twice the size, and decoding
				// resumes after them.
				out = CharBuffer.allocate(chars_needed).put(out);
			}
		}
	}

	/*-------------------------------*/
	/* static methods for encoding/decoding */
	/*-------------------------------*/
	/**
	 * @return a charset codec (cached with thread-local)
	 */
	private static CharsetCodec forCharset(final String charset) {
		// Note: a new object must be created if the desired charset changes.
		CharsetCodec ret = (CharsetCodec) getCached(instances);
		// Each thread caches one codec, compared by canonical name. Alternating charsets, or
		// passing an alias such as "utf8" instead of "UTF-8", creates a new codec on every call.
		if (ret == null || !ret.charset.name().equals(charset)) {
			ret = new CharsetCodec(charset);
			setCached(instances, ret);
		}
		return ret;
	}

	/**
	 * Encodes the given character buffer into a byte buffer.<br>
	 * In order to ensure not to create too many codec instances, the buffer
	 * is encoded by an instance that is cached in a thread local.
	 * 
	 * @param charset
	 *            the charset with which to encode the input
	 * @param in
	 *            the character buffer to encode
	 * @return a byte buffer with the encoded input
	 */
	public static ByteBuffer encodeWith(final String charset,
			final CharBuffer in) {
		return forCharset(charset).encode(in);
	}

	/**
	 * Encodes the given string into a byte buffer.<br>
	 * In order to ensure not to create too many codec instances, the string
	 * is encoded by an instance that is cached in a thread local.
	 * 
	 * @param charset
	 *            the charset with which to encode the input
	 * @param text
	 *            the string to encode
	 * @return a byte buffer with the encoded input
	 */
	public static ByteBuffer encodeStringWith(final String charset,
			final String text) {
		return forCharset(charset).encodeString(text);
	}

	/**
	 * Decodes the given byte buffer into a character buffer.<br>
	 * In order to ensure not to create too many codec instances, the buffer
	 * is decoded by an instance that is cached in a thread local.
	 * 
	 * @param charset
	 *            the charset with which to decode the input
	 * @param in
	 *            the byte buffer to decode
	 * @return a char buffer with the decoded input
	 */
	public static CharBuffer decodeWith(final String charset,
			final ByteBuffer in) {
		return forCharset(charset).decode(in);
	}

	/**
	 * A codec instance that is cached with the <code>instances</code>
	 * thread-local.
	 */
	private static ThreadLocal instances = new ThreadLocal();
}

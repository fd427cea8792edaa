package com.zalrelix.eim.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of {@link InputStream} that acts as a filter for input, by
 * copying all consumed data into a given {@link OutputStream}. It is very
 * similar to the UNIX "tee" command.
 */
public class TeeInputStream extends InputStream {

	/**
	 * The source, from which this instance consumes input data and forwards it
	 * to {@link #osCopy}.
	 */
	private final InputStream isSrc;

	/**
	 * The instance, that receives a copy of all the data consumed from
	 * {@link #isSrc}.
	 */
	private final OutputStream osCopy;

	/**
	 * Creates a new instance of this class, initially attaching the given
	 * source and copy streams.
	 * 
	 * @param isSrc
	 *            The source to consume from.
	 * @param osCopy
	 *            The copy receiver.
	 */
	public TeeInputStream(final InputStream isSrc, final OutputStream osCopy) {
		super();
		// Both streams are checked here, so the read methods never need a null check.
		if (null == isSrc) {
			throw new NullPointerException("isSrc");
		}
		if (null == osCopy) {
			throw new NullPointerException("osCopy");
		}
		this.isSrc = isSrc;
		this.osCopy = osCopy;
	}

	/**
	 * @return the source
	 */
	public final InputStream getSource() {
		return isSrc;
	}

	/**
	 * @return the copy receiver
	 */
	public final OutputStream getSink() {
		return osCopy;
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		final int i = isSrc.read();
		if (i != -1) {
			osCopy.write(i);
		}
		return i;
	}

	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(final byte[] b, final int offset, final int length)
			throws IOException {
		// Only the bytes actually read are copied, starting at offset. At end of stream (-1)
		// nothing is written.
		final int amountRead = isSrc.read(b, offset, length);
		if (amountRead != -1) {
			osCopy.write(b, offset, amountRead);
		}
		return amountRead;
	}

	/**
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(final long arg0) throws IOException {
		// Skipped bytes are not passed to the copy receiver.
		return isSrc.skip(arg0);
	}

}

/*
 * Mirrors each byte read from the wrapped stream into a second OutputStream, so a consumer reading
 * normally also fills the copy.
 */
package com.zalrelix.commonutil.io.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the input to an additional {@link OutputStream}.
 */
public class InputStreamCopy extends InputStream {

	private final InputStream isSrc;
	private final OutputStream osCopy;
	
	public InputStreamCopy(InputStream isSrc, OutputStream osCopy) {
		if (null == isSrc)
			throw new NullPointerException("isSrc");
		if (null == osCopy)
			throw new NullPointerException("osCopy");
		
		this.isSrc = isSrc;
		this.osCopy = osCopy;
	}

	public final InputStream getInputStream() {
		return this.isSrc;
	}

	public final OutputStream getOutputStream() {
		return this.osCopy;
	}

	@Override
	public int read() throws IOException {
		final int b = this.isSrc.read();
		// -1 marks end of stream and is not written.
		if (b != -1)
			this.osCopy.write(b);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int read = this.isSrc.read(b, off, len);
		// Only the bytes actually read are copied; at end of stream nothing is written.
		if (read != -1)
			this.osCopy.write(b, off, read);
		return read;
	}

	@Override
	public long skip(long n) throws IOException {
		return this.isSrc.skip(n);
	}

}

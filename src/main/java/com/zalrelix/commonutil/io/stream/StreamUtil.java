package com.zalrelix.commonutil.io.stream;

import com.zalrelix.commonutil.dev.Logging;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil
 {
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * A null argument is ignored. An IOException from close is logged as a warning and not
	 * rethrown; other exceptions still propagate.
	 */
	public static final void close(Closeable c)
	 {
		if (null != c)
		  try { c.close(); } catch(IOException ex) { Logging.getLogger().traceWarn("Stream", "instance cannot be closed", ex); } //closing resources is not a problem in this particular case
	 }

	 /**
		* Copy bytes from an {@link InputStream} to an
		* {@link OutputStream}.
		* <p>
		*
		* This method buffers the input internally, so there is no need to use a
		* <code>BufferedInputStream</code>.
		*
		* @param input  the <code>InputStream</code> to read from
		* @param output  the <code>OutputStream</code> to write to
		* @return the number of bytes copied
		* @throws NullPointerException
		*     if the InputStream or OutputStream is <tt>null</tt>
		* @throws IOException
		*             if an I/O error occurs
		*/
	 public static long copyStream(final InputStream input, final OutputStream output) throws IOException
	 {
	 	if (null == input)
	 		throw new NullPointerException("input");
		if (null == output)
			throw new NullPointerException("output");

	 	// Reads in 4096-byte chunks until -1. The count is a long so copies past 2 GB do not
	 	// overflow. Neither stream is flushed or closed here.
	 	final byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer)))
		  { output.write(buffer, 0, n);
			count += n;
		  }
		return count;
	 }
	
 }

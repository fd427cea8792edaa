/*
 * Turns a Java InputStream into a byte source whose position is tracked. Bytes are read into one
 * reusable 8 KiB buffer, and curPos counts every byte delivered or skipped. mark and reset save
 * and restore that position, which skip uses to move backwards. The static block loads the native
 * library and runs initStatic before any instance can be made.
 */
package com.zalrelix.media.codec.smart;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeInputStream {

	public static final int MAX_BUFFER_SIZE = 8 * 1024;

	static
	{
		SmartNativeLoader.loadNativeLibrary();
		// A nonzero code from initStatic fails class initialisation, so the class cannot be used
		// afterwards.
		final int res = NativeInputStream.initStatic();
		if(0 != res)
			throw new ExceptionInInitializerError("initStatic returns error: "+res);
	}
	
	private static native int initStatic();
	
	/**
	 * DataSource of the object 
	 */
	private InputStream stream;
	
	private long curPos = 0;
	
	private long markPos = 0;

	private byte[] buffer;
	
	private final long mediaLength;
	
	private boolean isEOF;
	
	
	/**
	 * Assign Input Stream
	 */
	public NativeInputStream(InputStream inStream, long mediaLen) {
		// The BufferedInputStream wrapper provides the mark/reset support that a backward skip
		// depends on.
		if (!inStream.markSupported()) 
			inStream = new BufferedInputStream(inStream);
		stream = inStream;
		mediaLength = mediaLen;
		this.buffer = new byte[MAX_BUFFER_SIZE];
	}
	
	/* (non-Javadoc)
	 * @see com.sun.media.protocol.SourceStream#markSupported()
	 */
	private boolean markSupported() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.sun.media.protocol.SourceStream#mark(int)
	 */
	private synchronized void mark(int readlimit) {
		stream.mark(readlimit);
		markPos = curPos;
	}

	/* (non-Javadoc)
	 * @see com.sun.media.protocol.SourceStream#reset()
	 */
	private synchronized void reset() {
		try {
			stream.reset();
			curPos = markPos;
			isEOF = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return Bytes available, 0 on error
	 */
	private int available(){
		try {
			return stream.available();
		} catch (IOException e) {
			return 0;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sun.media.protocol.PullSourceStream#read(byte[], int, int)
	 */
	private int read(int size){
		// The result counts the valid bytes at the start of buffer, which every call overwrites
		// from offset 0.
		if(isEOF)
			return -1;
		if(size<=0)
			return 0;
		if(size>MAX_BUFFER_SIZE)
			size = MAX_BUFFER_SIZE;
		try{
			// Keep reading until the requested size is filled or the stream stops delivering
			int readBytes = stream.read(buffer, 0, size);
			int totalRead = readBytes;
			// The loop stops on a short read of 0 or -1. A -1 on the very first read is returned
			// unchanged and leaves isEOF false.
			while((readBytes > 0)&&(totalRead<size)){
				readBytes = stream.read(
						buffer, totalRead, size-totalRead);
				if(readBytes>0)
					totalRead+=readBytes;
				if(-1==readBytes)
					isEOF = true;
			}
			if(totalRead>0)
				curPos+=totalRead;
			return totalRead;
		}catch(IOException e){
			return 0;
		}
	}
		
	/* (non-Javadoc)
	 * @see com.sun.media.protocol.SourceStream#skip(long)
	 */
	private long skip(long n) {
		// A negative skip restarts from the mark
		if(n<0 && curPos>=-n){
			// The target is rebased onto the mark. At curPos 1000, markPos 200 and n = -300, n
			// becomes 500, reset moves back to 200, and skipping 500 lands on 700.
			n = curPos + n - markPos;
			reset();
		}
		try{
			long numSkipped = stream.skip(n);
			long totalSkipped = numSkipped;
			while((numSkipped>0)&&(totalSkipped<n)){
				numSkipped = stream.skip(n-totalSkipped);
				if(numSkipped>0)
					totalSkipped+=numSkipped;
			}
			if(totalSkipped<0)
				return 0;
			curPos += totalSkipped;
			// Returns the new absolute position rather than the count skipped. A return of 0 also
			// signals an IOException.
			return curPos;
		}catch(IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private void close()
	{
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

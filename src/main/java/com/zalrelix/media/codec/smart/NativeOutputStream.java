package com.zalrelix.media.codec.smart;

import com.zalrelix.dev.JMFLogger;

import java.io.OutputStream;

/**
 * Passes data from the native library to an output stream
 *
 */
public final class NativeOutputStream
{
	private static final boolean toTRACE = false;

	private static final int WRITEBUFFSIZE = 32*1024;

	/**
	 * Unlike NativeInputStream, a library that fails to load leaves this class usable, only
	 * without native initialisation.
	 */
	static
	{
		// Native initialisation only when the library could be loaded
		if(SmartNativeLoader.loadNativeLibrary())
		{
			final int res = NativeOutputStream.initStatic();
			if(0 != res)
				throw new ExceptionInInitializerError("initStatic returns error: "+res);
		}
	}

	private static final native int initStatic();
	
	/**
	 * DataSink of the object 
	 */
	private final OutputStream out;

	private byte[] bufOut;
	
	/**
	 * @param out Out Stream to Write
	 */
	public NativeOutputStream(OutputStream out)
	{
		super();

		if(null == out)
			throw new NullPointerException("output stream");
		
		this.out = out;
		// 32 KiB buffer. write(bufSize) sends its first bufSize bytes, so bufSize must stay within
		// 0..32768.
		this.bufOut = new byte[NativeOutputStream.WRITEBUFFSIZE];
	}
	
	/**
	 * Closes the sink object
	 */
	public void close()
	{
		try
		{
			out.close();
		}
		catch(Throwable e)
		{
			JMFLogger.getLogger().traceErr(JMFLogger.Loc.JNI, e);
		}
	}

	/**Write data from the internal buffer to the output stream.
	 * @param bufSize Size to write.
	 * @return true on success
	 */
	private boolean write(int bufSize)
	{
		// Failures are logged and reported as false, never thrown.
		try
		{
			this.out.write(bufOut, 0, bufSize);
			
			return true;
		}
		catch(Throwable e)
		{
			JMFLogger.getLogger().traceErr(JMFLogger.Loc.JNI, e);
		}
		
		return false;
	}
}

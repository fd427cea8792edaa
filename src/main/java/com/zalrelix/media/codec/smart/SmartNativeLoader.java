/*
 * Loads the native library and records whether that worked, under a class-wide lock so all callers
 * see one flag. The static block attempts a load as soon as the class initialises. Later calls
 * retry only while the flag is still false.
 */
package com.zalrelix.media.codec.smart;

import com.zalrelix.dev.JMFLogger;
import com.zalrelix.media.codec.utils.JMFNativeLoadLib;

public final class SmartNativeLoader
{
	private static final String NAME_LIB_SMART = "QnextCodecSmart";

	private static final boolean toTRACE = JMFLogger.getLogger().canLogInfo(JMFLogger.Loc.SMART);

	private static boolean sm_bIsLibraryAvailable = false;

	static
	{
		loadNativeLibrary();
	}

	/**
	 * Check Library is Loaded.
	 * @return true if loaded
	 */
	public static final synchronized boolean isLibraryAvailable()
	{
		return SmartNativeLoader.sm_bIsLibraryAvailable;
	}

	/**
	 * Load Native Library
	 * @return Library State
	 */
	public static final synchronized boolean loadNativeLibrary()
	{
		if(SmartNativeLoader.isLibraryAvailable() == false)
		{
			try
			{
				JMFNativeLoadLib.getLoader().updateAndLoadLibrary(SmartNativeLoader.NAME_LIB_SMART);

				if(SmartNativeLoader.toTRACE)
					JMFLogger.getLogger().traceInfo(JMFLogger.Loc.SMART,"Smart Native library is Loaded");

				SmartNativeLoader.sm_bIsLibraryAvailable = true;
			}
			catch(Throwable e)
			{
				// Any Throwable, including UnsatisfiedLinkError, is logged and swallowed here, so
				// the false result is the caller's only sign of failure.
				JMFLogger.getLogger().traceErr(JMFLogger.Loc.JNI, e);
			}
		}

		return SmartNativeLoader.isLibraryAvailable();
	}
}

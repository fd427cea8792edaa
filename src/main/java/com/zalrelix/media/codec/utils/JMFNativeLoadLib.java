package com.zalrelix.media.codec.utils;

import com.zalrelix.dev.JMFLogger;
import com.sun.media.JMFSecurityManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is to Load Proper Actual Native Library.
 * Main goals:
 * <li> possibility to update any JMF native libraries automatically.
 * In this purpose only renames files.
 * Main assumption is that after update we restarting the whole
 * system or at least Media Fabric. So loading correct library
 * is matter of proper renaming.
 * <li> possibility to inform that native library is old or
 * We should make additional action.
 */
public class JMFNativeLoadLib
{
	private static final boolean toTRACE = JMFLogger.toTRACE_JNI_LOAD;

	/**
	 * No update was done
	 */
	public static final int UPDATE_NO = 0;

	/**
	 * Library is Updated and correct
	 */
	public static final int UPDATE_CORRECT = 1;

	/**
	 * Update is not possible, Error
	 */
	public static final int UPDATE_ERROR = -1;

	public static final String NAME_EXT_PENDING = ".pending";

	/**
	 * Unique instance of this object
	 */
	private static JMFNativeLoadLib _self = null;

	/**
	 * Before the static block runs this is a one-element array holding null. The block then
	 * replaces it with the matching path entries, or with null.
	 */
	private static String [] jmfLibPath = new String[1];
	
	/**
	 * Single instance, obtained only through getLoader.
	 */
	private JMFNativeLoadLib(){}
	
	/**
	 * To Create on first call an instance of this class and return
	 * @return Codec Loader
	 */
	public static final synchronized JMFNativeLoadLib getLoader()
	{
		if(null == _self)
			_self = new JMFNativeLoadLib();
		return _self;
	}
		
	/**
	 * This is an API which tries to
	 * update a native smart library
	 * and load a new one if updated.
	 * @param name Short name. Without file extensions.
	 */
	public void updateAndLoadLibrary(String name)
	{
		// Try update old file
		updateLibrary(name);
		
		// Load file
		loadLibrary(name);
	}
	
	/**
	 * Makes 'standard' library load procedure
	 * with Security manager permissions.
	 * @param name Short name. Without file extensions.
	 */
	public void loadLibrary(String name) throws UnsatisfiedLinkError
	{
		if(true == toTRACE)
			trace("Load library: "+name);
		JMFSecurityManager.loadLibrary(name);
	}

	/**
	 * This is 'real' update. We have two files
	 * org file and 'pending' file. If pending file exists
	 * we delete the oldest one and rename the new one.
	 * Note. we cannot do this before if Java already loaded file we want to
	 * delete!
	 * @param fileName Short File Name
	 * @return Result
	 */
	public int updateLibrary(String fileName)
	{
		// null means no java.library.path entry matched the filter.
		if(jmfLibPath==null)
			return UPDATE_NO;
		
		// Result across paths: any UPDATE_ERROR wins, otherwise UPDATE_CORRECT if any path renamed
		// a file, otherwise UPDATE_NO.
		int ret = UPDATE_NO;
		for(int i=0; i < jmfLibPath.length; i++){
			int res = updateLibrary(jmfLibPath[i], fileName, NAME_EXT_PENDING);
			if(res==UPDATE_ERROR)
				ret = res;
			else
				if(ret!=UPDATE_ERROR && res==UPDATE_CORRECT)
					ret = res;
		}
		return ret;
	}

	/**
	 * This is 'real' update. We have two files
	 * org file and 'pending' file. If pending file exists
	 * we delete the oldest one and rename the new one.
	 * Note. we cannot do this before if Java already loaded file we want to
	 * delete!
	 * @param pathName Path to check in
	 * @param fileName Short File Name
	 * @param updateExtension Extension to check
	 * @return Result
	 */
	private int updateLibrary(String pathName, String fileName, String updateExtension)
	{
		int updateResult = UPDATE_NO;
		
		final String pathNameFull = getFullPath(pathName, fileName);
		// For example, "libQnextCodecSmart.so" gets the pending name
		// "libQnextCodecSmart.so.pending".
		final String fileNamePanding = pathNameFull+updateExtension;
		
		final File filePending = new File(fileNamePanding);
		
		try
		{
			// there is NEW file
			if(filePending.exists())
			{
				final File fileOrg = new File(pathNameFull);
				
				boolean toRename = true;

				// cleanup of old one
				if(fileOrg.exists())
				{
					long dateOrg = fileOrg.lastModified();
					File fileToDelete = null;
					
					// The newer file is kept. The pending file is dropped only when the original
					// is strictly newer; equal times keep the pending one.
					if(dateOrg > filePending.lastModified())
					{
						// Remove the PENDING
						fileToDelete = filePending;
						toRename = false;
					}
					else
					{
						// Remove Old File
						fileToDelete = fileOrg;
					}
					
					try
					{
						// The delete result is not checked. If the original is still present,
						// renameTo can fail and the update reports UPDATE_ERROR.
						fileToDelete.delete();
						if(true == toTRACE)
							trace("On Update Delete File: "+fileToDelete.getName());					
					}
					catch (Exception exp)
					{
						JMFLogger.getLogger().traceErr(JMFLogger.Loc.JNI, exp);
					}
				}

				if(true == toRename)
				{
					try
					{
						boolean isRenamed = filePending.renameTo(fileOrg);
						updateResult = (true == isRenamed)?UPDATE_CORRECT:UPDATE_ERROR;
						if(true == isRenamed && true == toTRACE)
							trace("On Update Rename File: "+filePending.getName());
					}
					catch (Exception exp)
					{
						updateResult = UPDATE_ERROR;
						JMFLogger.getLogger().traceErr(JMFLogger.Loc.JNI, exp);
					}
				}
			}
		}
		catch (Throwable exp)
		{
			updateResult = UPDATE_ERROR;
			JMFLogger.getLogger().traceErr(JMFLogger.Loc.JNI, exp);
		}

		if(UPDATE_ERROR == updateResult)
		{
			JMFLogger.getLogger().traceErr(JMFLogger.Loc.JNI,
					"Cannot Update Properly Native Library: "+
					pathNameFull+
					"; from path: "+
					pathName+
					" and name: "+
					fileName, true);				
		}
		
		return updateResult;
	}
	
	/**
	 * 
	 * @param path Path
	 * @param file File
	 * @return Absolute
	 */
	protected String getFullPath(String path, String file)
	{
		// mapLibraryName adds the platform prefix and suffix, e.g. "QnextCodecSmart" becomes
		// "QnextCodecSmart.dll" on Windows or "libQnextCodecSmart.so" on Linux. A null path
		// resolves the name against the working directory.
		final File fileTemp = new File(path, System.mapLibraryName(file));
		return fileTemp.getAbsolutePath();
	}

	/**
	 * Debug
	 * @param trace
	 */
	private void trace(String trace)
	{
		if(true == toTRACE)
			JMFLogger.getLogger().traceInfo(JMFLogger.Loc.JNI, "NativeLoadLib "+trace);
	}
	
	static
	{
		// Runs after jmfLibPath's initializer because it appears later. If the property is absent,
		// the one-element null array stays as it is.
		String libPathProperty = System.getProperty("java.library.path");
		if(libPathProperty!=null){
			String [] libPaths = libPathProperty.split(File.pathSeparator);
			List<String> filteredPaths = new LinkedList<String>();
			for(int i=0; i < libPaths.length; i++){
				// Only entries whose text contains "jmf" or "image" (case-sensitive) are checked
				// for pending updates.
				if(libPaths[i].indexOf("jmf")>-1||libPaths[i].indexOf("image")>-1){
					filteredPaths.add(libPaths[i]);
				}
			}
			if(filteredPaths.size()>0)
				jmfLibPath = filteredPaths.toArray(jmfLibPath);
			else
				jmfLibPath = null;
		}
		
	}
}

/*
 * Signals that a path could not be found, keeping the File for getGuiltyFilePath. All constructors
 * reach the three-argument one, which passes message and cause to IOExceptionEx.
 */
package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.io.base.IOExceptionEx;

import java.io.File;

@SuppressWarnings("serial")
public class IOExceptionPathNotFound extends IOExceptionEx {

	private File guiltyFile = null;
	private static final String MESSAGE = "Path cannot be found:";

	public IOExceptionPathNotFound(File guiltyFile) {
		// MESSAGE already ends in a colon, so the text reads "Path cannot be found: : /abs/path".
		this(MESSAGE + " : " + guiltyFile.getAbsolutePath(), null, guiltyFile);
	}

	public IOExceptionPathNotFound(String message, File guiltyFile) {
		this(message, null, guiltyFile);
	}

	public IOExceptionPathNotFound(Throwable cause, File guiltyFile) {
		this(MESSAGE + " : " + guiltyFile.getAbsolutePath(), cause, guiltyFile);
	}

	public IOExceptionPathNotFound(String message, Throwable cause, File guiltyFile) {
		super(message, cause);
		// A null file, possible only through the message constructors, is logged and not rejected.
		if (null == guiltyFile)
			com.zalrelix.commonutil.dev.Logging.getLogger().traceWarn("File", "IOExceptionPathNotFound: null argument for cause file");
		
		this.guiltyFile = guiltyFile;
	}
	
	public File getGuiltyFilePath() {
		return this.guiltyFile;
	}
}

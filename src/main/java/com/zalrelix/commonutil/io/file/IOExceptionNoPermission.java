/*
 * Signals a permission failure on a file item, keeping the File and a Reason whose description
 * builds the default message. Every constructor ends in the four-argument one, which hands message
 * and cause to IOExceptionEx and stores the file and reason.
 */
package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.io.base.IOExceptionEx;

import java.io.File;

public class IOExceptionNoPermission extends IOExceptionEx {

	public enum Reason {
		CANNOT_ACCESS_DIRECTORY("Cannot access the directory"),
		CANNOT_DELETE("Cannot delete the item"),
		CANNOT_CREATE("Cannot create the item"),
		CANNOT_READ("Cannot read from the file"),
		CANNOT_WRITE("Cannot write to the file");
		
		/**
		 * Read only by the constructors, as the prefix of the default message.
		 */
		private String description;
		private Reason (String description) {
			this.description = description;
		}
	}
	
	private Reason reason;
	private java.io.File guiltyFile = null;
	
	public IOExceptionNoPermission(File guiltyFile, Reason reason) {
		// The message reads e.g. "Cannot delete the item : /tmp/a"; a null file or reason throws
		// NullPointerException here.
		this(reason.description + " : " + guiltyFile.getAbsolutePath(), null, guiltyFile, reason);
	}
	
	public IOExceptionNoPermission(String message, File guiltyFile,
			Reason reason) {
		this(message, null, guiltyFile, reason);
	}

	public IOExceptionNoPermission(Throwable cause, File guiltyFile, Reason reason) {
		this(reason.description + " : " + guiltyFile.getAbsolutePath(), cause, guiltyFile, reason);
	}
	
	public IOExceptionNoPermission(String message, Throwable cause,
			File guiltyFile, Reason reason) {
		super(message, cause);
		this.reason = reason;
		this.guiltyFile = guiltyFile;
	}
	
	public Reason getReason() {
		return this.reason;
	}

	public File getGuiltyFilePath() {
		return this.guiltyFile;
	}
}

package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.model.exception.EIMException;

/**
 * Every constructor passes its message and cause straight to EIMException.
 */
public class FileTransferException extends EIMException 
{
	/**
	 * @param message details of exception, internal analysis
	 */
	public FileTransferException(final String message) {
		super(message);
	}//FileTransferException()

	/**
	 * @param message details of exception, internal analysis
	 * @param cause origin of exception
	 */
	public FileTransferException(final String message, final Throwable cause) {
		super(message, cause);
	}//FileTransferException()

	/**
	 * @param cause origin of exception
	 */
	public FileTransferException(final Throwable cause) {
		super(cause);
	}//FileTransferException()

}//FileTransferException

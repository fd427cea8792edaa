package com.zalrelix.eim.service.transfer.control;

import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.info.StateInfo;

/**
 * State info which indicates an exception has occurred.
 *
 */
class ExceptionStateInfo
	extends StateInfo
{

	private Exception exception;
	
	/**
	 * Constructs with the exception that was thrown.
	 * 
	 * @param exception exception which was thrown
	 */
	public ExceptionStateInfo(Exception exception) {
		// A null exception is stored without a check and returned as is.
		this.exception = exception;
	}
	
	/**
	 * Gets the exception contained.
	 * 
	 * @return the exception
	 */
	public Exception getException() {
		return this.exception;
	}

	@Override
	public String toString() {
		// Shows the exception's own toString, which gives its class and message.
		return "ExceptionStateInfo{" +
				"exception=" + exception +
				'}';
	}

}

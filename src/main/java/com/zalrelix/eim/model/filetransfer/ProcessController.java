package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Interface for direct process control on data transfer.
 */
public interface ProcessController 
{
	/**
	 * @param listener receives the state changes
	 */
	void setProcessListener(ProcessListener listener);

	/**
	 * 
	 * @param reason optional message.
	 * @throws EIMExceptionNet
	 */
	void fail(String reason) throws EIMExceptionNet;

}//ProcessController

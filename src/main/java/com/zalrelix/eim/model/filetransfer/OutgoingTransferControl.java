package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * OutgoingFileTransfer calls invite before it reports Negotiate.
 */
public interface OutgoingTransferControl extends ProcessController
{
	/**
	 * Invite the recipient(s)
	 * @throws EIMExceptionNet  
	 */
	void invite() throws EIMExceptionNet;

}//OutgoingTransferControl

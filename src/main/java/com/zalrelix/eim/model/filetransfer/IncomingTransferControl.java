package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.io.File;

/**
 * IncomingFileTransfer hands it the save directory before accept, which requires one to be set.
 */
public interface IncomingTransferControl extends ProcessController
{
	/**
	 * @throws EIMExceptionNet
	 */
	void accept() throws EIMExceptionNet;
	
	/**
	 * @param message optional
	 * @throws EIMExceptionNet
	 */
	void reject(String message) throws EIMExceptionNet;

	/**
	 * @param path destination
	 */
	void setSaveDirectory(File path);

}//IncomingTransferControl

package com.zalrelix.eim.model.filetransfer;

/**
 * Receives the state changes of the file transfer process.
 */
public interface ProcessListener
{
	/**
	 * Informs the client of the transaction changes. 
	 * @param fileTransferState state change of the file transfer. Listener can query
	 * details of state to update the UI
	 * 
	 */
	void onStateChanged(TransferStatus fileTransferState);
	
}//ProcessListener

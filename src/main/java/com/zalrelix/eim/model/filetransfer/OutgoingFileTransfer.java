/*
 * Outgoing file transfer that asks its controller to invite the recipient and then reports the
 * Negotiate state. The rest of its behaviour comes from the shared transfer base.
 */
package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

final class OutgoingFileTransfer extends FileTransferBase implements IFileTransferOutgoing
{
	public OutgoingFileTransfer(
			final IClient client, 
			final User sender, 
			final User recipient, 
			final int count, 
			final long size, 
			final String[] files,
			final OutgoingTransferControl controller)
	{
		super(client, sender, recipient, count, size, files, controller);
	}//OutgoingFileTransfer()

	
	@Override
	public void invite() throws EIMExceptionNet
	{
		((OutgoingTransferControl)processor).invite();
		// Reached only after invite() returns, so a network exception from the controller reports
		// no Negotiate state.
		onStateChanged(new TransferStatus(TransferState.Negotiate));
	}//invite()
	
	
	
}//OutgoingFileTransfer

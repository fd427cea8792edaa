package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.model.ContactEntry;

import java.util.Set;

/**
 * Creates the controller of an outgoing transfer, used by {@link FileTransferManager}.
 */
public interface OutgoingTransferFactory 
{
	/**
	 * @param target chat user to send files
	 * @param fileSet set of local files to be sent 
	 * @return controller of the outgoing transfer
	 */
	OutgoingTransferControl create(ContactEntry target, Set fileSet);
	
}//OutgoingTransferFactory

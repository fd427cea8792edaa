/*
 * Turns received file transfer invitations into incoming transfer objects and passes each one to
 * every registered invitation listener. It also builds outgoing transfers from local file paths.
 * Outgoing paths are capped by the client's file count limit and reduced to distinct existing
 * files. They are then handed to the factory, which makes the controller the outgoing transfer
 * object drives. The client and local user given at construction are shared by every transfer
 * created here.
 */
package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.FileTransferInvitationEvent;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IFileTransferInvitationListener;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ListenerRegistry;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.event.FileTransferEvent2;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FileTransferManager
{		
	private final InvitationRegistry invitationListeners = new InvitationRegistry();
	
	private final IClient client;
	
	private final User localUser;
	
	private final OutgoingTransferFactory factory;

	
	public FileTransferManager(
			final IClient client, 
			final User localClient, 
			final OutgoingTransferFactory factoryTransfer)
	{
		this.client = client;
		this.localUser = localClient;
		this.factory = factoryTransfer;
	}//FileTransferManager()


	public void addInvitationListener(final IFileTransferInvitationListener listener)
	{
		invitationListeners.register(listener);
	}//addInvitationListener()

	
	public void removeInvitationListener(final IFileTransferInvitationListener listener) {
		this.invitationListeners.unregister(listener);
	}
	
	
	/**
	 * @param eventItem
	 */
	public void onInvitation(final FileTransferEvent2 eventItem)
	{
		// The sender's id labels the event, and the rest of the received item goes unchanged into
		// the incoming transfer, including its processor.
		final User sender = eventItem.getUser();
		final FileTransferInvitationEvent event = 
			new FileTransferInvitationEvent(
				sender.getId(),  
				createIncoming(
					sender, 
					eventItem.getType(), 
					eventItem.getTime(), 
					eventItem.getMessage(), 
					eventItem.getFiles(), 
					eventItem.getProcessor()));
		this.invitationListeners.fireInvitation(event);
	}//onInvitation()

	
	private IFileTransferIncoming createIncoming(
			final User sender,			
			final int count, 
			final long size, 
			final String label, 
			final String[] files, 
			final IncomingTransferControl processor)
	{
		return new IncomingFileTransfer(client, sender, localUser, count, size, label, files, processor);
	}//createIncoming()
	
	
	public IFileTransferOutgoing sendFiles(final ContactEntry target, final String[] filePaths)
	{
		long size = 0;
		// A negative limit from the client capabilities means no limit, so it is replaced by the
		// number of given paths.
		int maxFiles = this.client.getCaps().getNumFTFilesMax();
		if(maxFiles < 0)
		{
			maxFiles = filePaths.length;
		}//if:maxSize
		// Print warning when more files are given than allowed
		if(maxFiles < filePaths.length)
		{
			logWarning("Sending only first " + maxFiles + " files!");
		}
		// The LinkedHashSet keeps the given order and drops paths equal as File objects, so the
		// first occurrence wins.
		final Set files = new LinkedHashSet(maxFiles);
		for(int i=0; i < filePaths.length ; i++)
		{
			final String name = filePaths[i];
			final File file = new File(name);
			// Only existing regular files are taken; directories and missing paths are logged and
			// skipped.
			if(true == file.isFile() )
			{
				if(true == files.add(file))
				{
					size += file.length();
					// The limit is checked after adding, so a limit of zero still lets the first
					// valid file through. With a limit of 2 and paths a, a, b, c: a is added, the
					// second a is reported as a duplicate, b is added and the loop stops, so c is
					// never checked.
					if(files.size() >= maxFiles)
					{
						break;
					}//if:maxSize
					
				}
				else
				{
					logWarning("This file name '" + name + "' is already added for transferring");
				}//if-else:add()
				
			}//if
			else
			{
				logWarning("This file name '" + name + "' is not a valid file");
			}//if-else
		}//for:each-file
		
		// Paths are copied in set order, so files_ lines up with the iteration order of the set
		// passed to the factory.
		final String[] files_ = new String[files.size()];
		int i=0;
		for(final Iterator it = files.iterator(); it.hasNext(); i++)
		{
			final File each = (File) it.next();
			files_[i] = each.getPath();
		}//for:each-file
		
		// Size is the sum of the accepted files' lengths. This also fails when every accepted file
		// is empty, not only when none was accepted.
		if(size == 0)
		{
			final String error = "The given file names doesn't contain anything to send - " + DbgEx.toString(null, filePaths, 0);
			logWarning(error);
			throw new IllegalArgumentException(error);
		}//if:size
		final OutgoingTransferControl processor = this.factory.create(target, files);
		return new OutgoingFileTransfer(client, localUser, target.getUid(), files.size(), size, files_, processor);
	}//sendFiles()

	
	protected static void logWarning(final String message)
	{
		EIMLogger.getLogger().traceWarn(EIMLogger.Loc.FT, message);
	}//logWarning()
	
	
	/**
	 * Registry whose fire method calls receivedInvitation on each registered listener with the
	 * same event.
	 */
	private final static class InvitationRegistry extends ListenerRegistry
	{

		public void fireInvitation(final FileTransferInvitationEvent event)
		{
				notifyListeners(new ListenerAction() 
				{
					public void invoke(Object listener) 
					{
						dispatch((IFileTransferInvitationListener)listener);
					}//invoke()
					
					public void dispatch(final IFileTransferInvitationListener listener) {
						listener.receivedInvitation(event);
					}//dispatch()
				});
				
		}//fireInvitation()

		
	}//InvitationRegistry
	
	
}//FileTransferManager

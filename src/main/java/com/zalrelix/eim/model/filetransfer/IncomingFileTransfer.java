package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.io.File;
import java.io.IOException;

final class IncomingFileTransfer extends FileTransferBase implements IFileTransferIncoming
{
	/**
	 * Directory under which group of files is saved. Contains the files.
	 * See {@link #setSaveToDirectory}
	 */
	private File saveToDirectory = null;
	
	public IncomingFileTransfer(
			IClient client, 
			User sender, 
			User receiver, 
			int fileCount, 
			long fileSize, 
			String label, 
			String[] fileNames, 
			IncomingTransferControl controller)
	{
		super(client, sender, receiver, fileCount, fileSize, label, fileNames, controller);
	}//IncomingFileTransfer()

	
	
	@Override
	public void accept() throws EIMExceptionNet
	{
		// A save directory must be set first, so the processor always has one when accepting.
		if(null == this.saveToDirectory)
		{
			throw new IllegalStateException("Destination path is not set");
		}
		((IncomingTransferControl)processor).accept();
		onStateChanged(new TransferStatus(TransferState.Accepted));
	}//accept()
	

	@Override
	public void reject(String reason) throws EIMExceptionNet
	{
		((IncomingTransferControl)processor).reject(reason);
		onStateChanged(new TransferStatus(TransferState.Rejected));
	}//reject()


	@Override
	public synchronized File getSaveToDirectory() {
		return saveToDirectory;
	}


	/**
	 * 
	 * @param path destination folder on local disk
	 * @throws IllegalArgumentException if the path is not a directory
	 */
	@Override
	public synchronized void setSaveToDirectory(File path) throws IllegalArgumentException
	{
		if(null == path)
		{
			throw new NullPointerException("path");
		}
		
		// The directory must already exist; only the label subfolder is created.
		if(false == path.isDirectory())
		{	// The path should exist
			throw new IllegalArgumentException("Invalid destination path: " + path);
		}
		
		//Several files are saved into a subfolder named by the label
		if(getFileCount() > 1)
		{
			final String nameDir = getLabel();
			// A single file, or a missing or empty label, saves straight into path.
			if(null != nameDir && nameDir.length() > 0)
			{
			final File dir = new File(path, nameDir);
			// The label folder is used only if it resolves under path. For example, 'a' gives
			// path/a, while '../x' resolves outside and is ignored.
			if(isInside(path, dir))
			{
				path = dir;
				path.mkdir();
			}
			
			}//if:validLabel
			
		}//if:not-single-file		
		((IncomingTransferControl)processor).setSaveDirectory(path);
		// Set after the processor took the directory, so a throwing processor leaves the previous
		// value.
		this.saveToDirectory = path;
	}//setSaveToDirectory()
	
	
	/**
	 * True when some ancestor of child's canonical form equals base's. A child equal to base
	 * itself gives false, and an IOException counts as outside.
	 */
	private static boolean isInside(final File base, final File child)
	{
		try
		{
			final File root = base.getCanonicalFile();
			for(File f = child.getCanonicalFile().getParentFile(); null != f; f = f.getParentFile())
			{
				if(f.equals(root)) return true;
			}
		}
		catch (IOException e)
		{
			return false;
		}
		return false;
	}//isInside()
	
	
}//IncomingFileTransfer

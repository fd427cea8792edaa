package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of {@link IListenerTransfer} that reports the cancel
 * flag on each progress event.
 */
public class CancelableTransferListener implements IListenerTransfer
{
	/**
	 * Atomic so a cancel from another thread is seen by the progress callback. The flag is never
	 * reset.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
	
	private final boolean verbose;
	
	/**
	 * @param verbose log each progress update
	 */
	public CancelableTransferListener(final boolean verbose) 
	{
		this.verbose = verbose;
	}//CancelableTransferListener()

	
	@Override
	public boolean transferProgress(final EventTransferProgress event)
	{
		if(verbose)
		{
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.FT, 
				"Progress update: " + event);
		}//if:trace
		// Returns the cancel flag: after cancel(), every later progress event returns true.
		return cancelled.get();
	}//transferProgress()
	

	public void cancel()
	{
		cancelled.set(true);
	}//cancel()


}//CancelableTransferListener

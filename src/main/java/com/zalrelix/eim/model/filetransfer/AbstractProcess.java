/*
 * Base for process controllers that keeps a single state listener, fixed once set, and forwards
 * each state change to it.
 */
package com.zalrelix.eim.model.filetransfer;

public abstract class AbstractProcess implements ProcessController
{
	private ProcessListener listener;

	@Override
	public void setProcessListener(final ProcessListener listener)
	{
		// Setting the same listener again is allowed. Replacing it with a different one, or with
		// null, fails. Null before any listener is set leaves it unset.
		if(null != this.listener && this.listener != listener)
		{
			throw new IllegalStateException("The process listener cannot be changed once set");
		}
		this.listener = listener;
	}//setProcessListener()

	
	protected final void notifyState(final TransferStatus state)
	{
		if(null != listener)
		{
			listener.onStateChanged(state);
		}
	}//notifyState()
	
	
}//AbstractProcess

package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.dev.EIMLogger;

/**
 * The state of the transfer, see {@link TransferState}, with an optional text.
 * The cause is kept only in {@link TransferState#Failed}.
 */
public class TransferStatus 
{
	private final TransferState state;
	
	private final String text;
	
	private final Throwable cause;
	
	
	/**
	 * Protected so subclasses can pass any state together with a cause.
	 */
	protected TransferStatus(
			final TransferState state, 
			final String message, 
			Throwable t)
	{
		if(null == state)	throw new NullPointerException("state");
		// A cause outside Failed is logged and dropped, so getCause is non-null only for failures.
		if(state != TransferState.Failed && null != t)
		{
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.FT, "Cause has no meaning in state: " + state);
			t = null;
		}
		this.state = state;
		this.text = message;
		this.cause = t;
	}//TransferStatus()
	
	
	public TransferStatus(final TransferState state, final String text)
	{
		this(state, text, null);
		// Checked after construction. Failures must use the Throwable constructors.
		if(state == TransferState.Failed)
		{
			throw new IllegalArgumentException("Invalid state: " + state);
		}
	}//TransferStatus()
	
	
	public TransferStatus(final TransferState state)
	{
		this(state, null);
	}//TransferStatus()
	
	/**
	 * @param text optional message
	 * @param t technical cause
	 */
	public TransferStatus(final String text, final Throwable t)
	{
		this(TransferState.Failed, text, t);
	}//TransferStatus()
	
	/**
	 * @param t technical cause
	 */
	public TransferStatus(final Throwable t)
	{
		// Failed state with no text.
		this(null, t);
	}//TransferStatus()
	

	
	public final TransferState getState() {
		return state;
	}

	public final String getText() {
		return text;
	}

	/**
	 * Null except in {@link TransferState#Failed}
	 * @return
	 */
	public final Throwable getCause() {
		return cause;
	}

	public String toString() 
	{
		return "state=" + state + ", text='" + text + '\'';
	}//toString()

	
	
}//TransferStatus

package com.zalrelix.eim.model.filetransfer;

/**
 * States of a file transfer. First are the states of negotiation, afterwards of execution.
 */
public enum TransferState 
{
	/**
	 * Initial state when client created the outgoing transfer
	 */
	Create,
	/**
	 * Negotiation in progress
	 */
	Negotiate,
	/**
	 * The request was accepted
	 */
	Accepted,
	/**
	 * The request was rejected
	 */
	Rejected,
	/**
	 * The transfer has started
	 */
	Started,
	/**
	 * A file is being transferred
	 */
	InProgress,
	/**
	 * Cancellation requested but not yet completed
	 */
	Cancelling,
	/**
	 * Transaction has been cancelled
	 */
	Cancelled,
	/**
	 * All files sent/received successfully.
	 */
	Finished,
	/**
	 * The transfer failed
	 */
	Failed;
	

	public boolean isCancelled()
	{
		return this == Cancelling || this == Cancelled;
	}//isCancelled()
	

	/**
	 * @return true if states are final the FT can be removed from handle
	 */
	public boolean isTerminal()
	{
		// Cancelling counts as terminal even though cancellation is not complete. Rejected also
		// ends the transfer.
		return this == Cancelling || this == Cancelled || 
			this == Finished || this == Failed || 
			this == Rejected;
	}//isTerminal()


	/**
	 * @return true while negotiating or transferring
	 */
	public boolean isActive() 
	{
		// Create is not active, since nothing has been negotiated yet.
		return this == Negotiate || this == Accepted
			|| this == Started || this == InProgress;
	}//isActive()


	/**
	 * @return true if the state is neither terminal nor in progress
	 */
	public boolean isRunnable() 
	{
		// True only for Create, Negotiate and Accepted.
		return false 
			== isTerminal() && false == isInProgress();
	}//isRunnable()


	/**
	 * @return true if the transfer has started or is in progress
	 */
	public boolean isInProgress() 
	{
		return this == Started || this == InProgress;
	}//isInProgress()
	
}//TransferState

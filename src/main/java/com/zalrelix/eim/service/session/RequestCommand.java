package com.zalrelix.eim.service.session;

import com.zalrelix.eim.service.msn.Endpoint;

public abstract class RequestCommand extends Message
{
   public RequestCommand(Endpoint role)
   {
     super(role);
   }

   /**
    * Runs after listeners are told of the send; an exception goes to the session's handleError.
    */
   protected void afterSend(final Connection owner)
	{
		// hook for command processing
	}

	/**
	 * Called when a reply with the same length as this request arrives, after the reply's own
	 * process().
	 */
	protected void onReply(final Connection owner, final ReplyCommand reply)
	{
		// hook for reply processing
	}
}

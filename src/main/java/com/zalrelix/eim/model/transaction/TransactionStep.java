package com.zalrelix.eim.model.transaction;

import com.zalrelix.eim.model.event.RequestBase;

/**
 * The step (entry) of request-response event sequence
 */
final class TransactionStep 
{
	private final RequestBase event;
	
	TransactionStep(final RequestBase event)
	{
		// Null is refused, so getEvent and toString never return or dereference null.
		if(null == event)	throw new NullPointerException("event");
		this.event = event;
	}//TransactionStep()
	
	
	public RequestBase getEvent() {
		return event;
	}
	public String toString() 
	{
		return event.toString();
	}//toString()
	
}//TransactionStep

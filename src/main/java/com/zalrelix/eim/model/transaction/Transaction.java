package com.zalrelix.eim.model.transaction;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.event.NotifyEvent;
import com.zalrelix.eim.model.event.RequestBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sequence of requests executed one after another. Result codes of {@link #check}:
 * <ul> 
 * <li>{@link #MATCH_PREVIOUS}
 * <li>{@link #MATCH_AHEAD}
 * <li>{@link #NO_MATCH}
 * </ul>
 */
public abstract class Transaction 
{
	/**
	 * Transaction does not match given event
	 */
	final static int NO_MATCH = 0;
	/**
	 * The last executed step of the transaction matches given event
	 */
	final static int MATCH_PREVIOUS = 1;
	
	/**
	 * Transaction has next pending step that matches given event
	 */
	final static int MATCH_AHEAD = 2;
	
	/**
	 * Holds TransactionStep wrappers. position indexes this list, running from 0 up to its size
	 * once every step is issued.
	 */
	private final List steps;
	
	private final int expireMillis;
	/**
	 * Next event to process
	 */
	private int position = 0;
	
	/**
	 * Reset on each issued step, not on matches; expiry is measured from it.
	 */
	private long startTime;
	
	
	protected Transaction(final List events) 
		throws NullPointerException, IllegalArgumentException
	{
		// Default expiry is 30000 ms, i.e. 30 seconds after the last issued step.
		this(events, 30000);
	}//Transaction()
	
	
	protected Transaction(final List events, final int expire) 
			throws NullPointerException, IllegalArgumentException
	{
		if(null == events)	throw new NullPointerException("listEvent");
		// At least two requests are needed, since check() requires an executed step and a
		// following pending one.
		if(events.size() <= 1)	
		{
			throw new IllegalArgumentException("Transaction does not contain enough queries: " + events.size());
		}
		if(expire <= 0)	
		{
			throw new IllegalArgumentException("Expire<0: " + expire);
		}
		this.steps = new ArrayList(events.size());
		for(Iterator it = events.iterator(); it.hasNext() ; )
		{
			final RequestBase each = (RequestBase) it.next();
			final TransactionStep chain = new TransactionStep(each);
			steps.add(chain);
		}//for:each-position
		position = 0;
		
		this.expireMillis = expire;
		touch();
		
	}//Transaction()
	
	public String toString() 
	{
		return DbgEx.toString("pointer " + this.position, steps,0);
	}//toString()
	
	
	private final void touch()
	{
		startTime = System.currentTimeMillis();
	}//touch()

	
	/**
	 * Advance the pointer
	 * @return the step to execute next
	 * @throws TransactionException if expired or all steps are executed
	 */
	final synchronized TransactionStep nextStep() throws TransactionException
	{
		if(isExpired())
		{
			throw new TransactionException("Expired", this);
		}
		
		if(position >= steps.size())
		{
			throw new TransactionException("All queries executed", this);
		}
		final TransactionStep step =  (TransactionStep) steps.get(position);
		position++;
		// Issuing a step restarts the expiry clock.
		touch();
		return step;
	}//nextStep()
	
	
	/**
	 * Compare the incoming event with the last executed step and then with the pending steps.
	 * @param eventIn incoming notify event
	 * @return one of {@link #NO_MATCH} or {@link #MATCH_PREVIOUS} or {@link #MATCH_AHEAD}
	 * @throws NullPointerException if event is null
	 * @throws TransactionException if no step or all steps are executed
	 */
	final synchronized int check(final NotifyEvent eventIn) throws TransactionException
	{
		int result = NO_MATCH;
		if(null == eventIn)	throw new NullPointerException("eventIn");
		// Valid only while position is between 1 and size-1: a step was issued and at least one is
		// still pending. Once the final step is issued, no notify can be matched.
		if(this.position <= 0)
		{
			throw new TransactionException("No queries executed ", this);
		}
		else if(this.position >= steps.size())
		{
			throw new TransactionException("All queries executed ", this);
		}
		else
		{
			// position-1 is the request issued last.
			final TransactionStep stepExecuted = (TransactionStep) steps.get(this.position-1);
			
			if(true == matchesExecuted(eventIn, stepExecuted.getEvent())	)
			{
				result = MATCH_PREVIOUS; 
			}
			else
			{
				//If matches with any entry in the `next` sequence positions
				for(int i= this.position; i < steps.size(); i++)
				{
					// MATCH_PREVIOUS takes priority. Otherwise the first matching pending step
					// ends the scan.
					final TransactionStep step = (TransactionStep) steps.get(i);
					if(true == matchesPending(eventIn, step.getEvent()) )
					{
						return MATCH_AHEAD;
					}//if
					
				}//for:each-entry
				
			}//if-else:MATCH-PREV
			
		}//if-else:checkExecuted	
		return result;
	}//check()
	
	
	/**
	 * @return true if all steps are executed
	 */
	final synchronized boolean isComplete() {
		return position >= this.steps.size();
	}
	
	/**
	 * @return true if the time since the last step is bigger than the expire threshold
	 */
	final synchronized boolean isExpired()
	{
		// Strictly greater: with the default, 30000 ms after the last step is still live and 30001
		// is expired.
		return(System.currentTimeMillis() - startTime) > expireMillis;
	}//isExpired()
	
	
	/**
	 * @param event request to be sent
	 * @throws TransactionException if given event is not supported
	 */
	void validateEvent(final RequestBase event) throws TransactionException
	{
		// By default every request is refused while this transaction is pending. Subclasses may
		// let some through.
		throw new TransactionException("Cannot execute new transaction before to finish previous", this);
	}//validateEvent()
	
	
	/**
	 * If the incoming event matches the last executed step
	 * @param eventIn incoming notify event
	 * @param eventLast last executed request
	 * @return true on match
	 */
	protected abstract boolean matchesExecuted(
			final NotifyEvent eventIn, 
			final RequestBase eventLast);
	
	/**
	 * If the incoming event matches a step not executed yet
	 * @param eventIn incoming notify event
	 * @param eventNext pending request to be matched
	 * @return true on match
	 */
	protected abstract boolean matchesPending(
			final NotifyEvent eventIn, 
			final  RequestBase eventNext);
	
	
	
}//Transaction

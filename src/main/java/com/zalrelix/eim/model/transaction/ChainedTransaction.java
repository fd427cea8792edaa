package com.zalrelix.eim.model.transaction;

import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.event.GroupEvent;
import com.zalrelix.eim.model.event.ListEvent;
import com.zalrelix.eim.model.event.NotifyEvent;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.UserRemovedEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Chains one or more user remove requests with the final user add request
 * into a single transaction.
 */
public final class ChainedTransaction extends Transaction
{

	/**
	 * Private: instances come only from the factories below, which always put the add request
	 * last.
	 */
	private ChainedTransaction(final List steps) 
	{
		super(steps);
		
	}//ChainedTransaction()
	
	/**
	 * While this transaction is pending, any group request is refused and other requests pass. The
	 * base class refuses every request.
	 */
	@Override
	public void validateEvent(final RequestBase event) throws TransactionException 
	{
		if(null == event)	throw new NullPointerException("event");
		if(event instanceof GroupEvent)
		{
			throw new TransactionException("Cannot execute " + event + ". Transaction is runnung:", this);
		}
	}//validateEvent()

	
	/**
	 * An add notify matches only when list, user and group uid equal those of the issued add. A
	 * remove notify compares the user's uid rather than the user.
	 */
	@Override
	protected boolean matchesExecuted(final NotifyEvent eventIn, 
			final RequestBase eventLast) 
	{
		boolean matches = false;
		
		if(eventIn instanceof UserAdded)
		{
			if(eventLast instanceof UserAdd)
			{
				final UserAdded notifyAdd = (UserAdded) eventIn;
				final UserAdd requestAdd = (UserAdd) eventLast;
				if(requestAdd.getList().equals(notifyAdd.getList()) )
				{
					if(requestAdd.getUser().equals(notifyAdd.getUser()) )
					{
						if(requestAdd.getGroup().getUid().equals(notifyAdd.getGroup()) ) 
						{
							matches = true;
						}
						
					}
					
				}
				
			}//if-UserAdd
			
		}
		else if(eventIn instanceof UserRemovedEvent)
		{
			if(eventLast instanceof UserRemoveEvent)
			{
				final UserRemovedEvent notifyRemove = (UserRemovedEvent) eventIn;
				final UserRemoveEvent requestRemove = (UserRemoveEvent) eventLast;
				if(requestRemove.getList().equals(notifyRemove.getList()) )
				{
					if(requestRemove.getUser().getUid().equals(notifyRemove.getUser()) )
					{
						if(requestRemove.getGroup().getUid().equals(notifyRemove.getGroup()) ) 
						{
							matches = true;
						}
						
					}
					
				}
			}
			
		}//if-UserRemovedEvent
		

		return matches;
	}//matchesExecuted()
	

	/**
	 * Any list notify while a group request is still ahead counts as an out-of-order match. The
	 * manager then drops the transaction.
	 */
	@Override
	protected boolean matchesPending(
			final NotifyEvent eventIn, 
			final RequestBase eventNext) 
	{
		boolean matches = false;
		
		if( eventIn instanceof ListEvent )
		{
			if(eventNext instanceof GroupEvent)
			{
				matches = true;
			}
			
		}//if-ListEvent
		
		return matches;
	}//matchesPending()
	
	
	/**
	 * The list a user leaves when added to the given one: moves run between the main list and the
	 * deny list.
	 */
	private static UidList leftList(final UidList added)
	{
		return added.isMain() ? UidList.DENY : UidList.MAIN;
	}//leftList()

	/**
	 * Each contact becomes one remove step from the list the user leaves, numbered down from the
	 * set size. For example, three contacts give 3, 2, 1 in iteration order. An empty set leaves a
	 * single step, which the Transaction constructor rejects. An add without a list is refused.
	 */
	public final static Transaction ofEvents(final UserAdd eventMain, final Set evtsPre)
	{
		if(null == eventMain.getList())
		{
			throw new IllegalArgumentException("Invalid list" + eventMain);
		}
		final List steps = new ArrayList(evtsPre.size()+1);
		//Add Remove() before Add()
		int index = evtsPre.size();
		for(Iterator it = evtsPre.iterator(); it.hasNext() ; )
		{
			final ContactId each = (ContactId) it.next();
			final UserRemoveEvent eventRemove = 
				new UserRemoveEvent(leftList(eventMain.getList()), eventMain.getUser(), each, index);
			steps.add(eventRemove);
			index--;
		}
		//Last step is the Add() operation
		steps.add(eventMain);
		return new ChainedTransaction(steps);
	}//ofEvents()
	
	
	/**
	 * Two steps: a remove from the list the user leaves with index 1, then the add.
	 */
	public final static Transaction ofEvent(final UserAdd eventMain, final ContactId remove)
	{
		final UserRemoveEvent eventRemove = 
			new UserRemoveEvent(leftList(eventMain.getList()), eventMain.getUser(), remove, 1);
		final List steps = new ArrayList(2);
		steps.add(eventRemove);
		steps.add(eventMain);
		return new ChainedTransaction(steps);
	}//ofEvent()
	
}//ChainedTransaction

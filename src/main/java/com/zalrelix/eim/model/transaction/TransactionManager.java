package com.zalrelix.eim.model.transaction;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.event.NotifyEvent;
import com.zalrelix.eim.model.event.RequestBase;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the pending transactions, matches incoming notify events against them
 * and removes completed, failed or expired transactions.
 */
public final class TransactionManager 
{
	/**
	 * Read once at class load, so changing the tag later has no effect.
	 */
	final static boolean logEnabled = EIMLogger.getLogger().getTag("LogTransaction", false);
	
	/**
	 * Every change is made while holding this list's monitor. removeExpired re-enters that lock
	 * from the callers below.
	 */
	private final List transactions = new LinkedList();
	
	public TransactionManager() 
	{
		
	}//TransactionManager()
	
	
	/**
	 * Add the transaction to the pending list and advance it to its first step.
	 * @param transaction transaction to add
	 * @return the first request of the transaction to execute
	 * @throws NullPointerException if transaction is null
	 */
	public final RequestBase add(final Transaction transaction) throws NullPointerException
	{
		if(null == transaction)	throw new NullPointerException("transaction");
		final RequestBase first;
		synchronized (transactions) 
		{
			if(logEnabled)
			{
				EIMLogger.getLogger().traceInfo(EIMLogger.Loc.TRANSACTION, "Add transaction: " + transaction);
			}//if:TAG_LOG
			transactions.add(transaction);
			// The transaction is listed before it is advanced. A new transaction has at least two
			// steps, so this leaves position 1 and check() can then match it.
			first = transaction.nextStep().getEvent();
		}//:synchronized-transactions
		return first;
	}//add()
	
	
	/**
	 * Match the event to one of pending transactions. Transactions are kept in the pending list. 
	 * @param event event to be matched
	 * @return false if no transaction was matched
	 * 
	 */
	public boolean hasPending(final NotifyEvent event)
	{
		synchronized (transactions) 
		{
			if(transactions.size() <= 0) return false;
			// Expired transactions are dropped first so they cannot claim the event. Nothing here
			// advances a transaction.
			removeExpired();
			
			boolean success = false;
			for(Iterator it = transactions.iterator(); it.hasNext() ; )
			{
				final Transaction current = (Transaction) it.next();
				try
				{
					/*
					 * We should return the true if any of transaction has pending match
					 */
					final int tcode = current.check(event);
					if(tcode != Transaction.NO_MATCH)
					{
						success = true;
						break;
					}//if:success
					
				}//try()
				catch (TransactionException e) 
				{
					// A transaction that throws is only logged here. It stays listed until
					// nextAction or expiry removes it.
					EIMLogger.getLogger().traceErr(EIMLogger.Loc.TRANSACTION, e);
				}//catch()
			}//for:each-transaction()
			return success;
			
		}//:synchronized-transactions()
		
	}//hasPending()
	
	
	/**
	 * Check the event against all pending transactions.<br>
	 * The first transaction whose executed step matches the event is advanced and its next
	 * request is returned. Transactions that are complete, matched out of sequence, failed
	 * or expired are removed.
	 * @param event incoming notify event
	 * @return next request to execute, null if none
	 */
	public RequestBase nextAction(final NotifyEvent event)
	{
		synchronized (transactions) 
		{
			//No pending transaction - just pass event
			if(transactions.size() <= 0) return null;
			
			// Only the first transaction matching its executed step supplies the next request.
			// Later ones matching the same event are removed.
			TransactionStep step = null; 
			for(Iterator it = transactions.iterator(); it.hasNext() ; )
			{
				final Transaction each = (Transaction) it.next();
				boolean remove = false;
				// -1 shows in the log for a transaction that threw before returning a code.
				int code = -1;
				try
				{
					code = each.check(event);
					switch (code) 
					{
						case Transaction.MATCH_AHEAD:
						{
							//A later step matches the event, remove the transaction
							remove = true;
						}//case-MATCH_AHEAD
						break;
						case Transaction.NO_MATCH:
						{
							//No interest in transaction, there could be more in the queue
							remove = false;
						}//case-NO_MATCH
						break;
						case Transaction.MATCH_PREVIOUS:
						{
							if(null == step)
							{
								// nextStep throws for an expired transaction, so step stays null
								// and a later match can still supply it. The catch removes the
								// expired one.
								step = each.nextStep();
								if(logEnabled)
								{
									EIMLogger.getLogger().traceInfo(EIMLogger.Loc.TRANSACTION, "Next action to execute: " + step);
								}//if:log
								//If it is last entry, remove from transactions
								remove = each.isComplete();
							}
							else
							{
								//Another transaction already provided the next step, remove
								remove = true;
							}
						}//case-MATCH_PREVIOUS
						break;
					}//:switch();
					
				}//try()
				catch (TransactionException e) 
				{
					EIMLogger.getLogger().traceErr(EIMLogger.Loc.TRANSACTION, e);
					remove = true;
				}//catch()
				if(true == remove)
				{
					if(logEnabled)
					{
						EIMLogger.getLogger().traceInfo(EIMLogger.Loc.TRANSACTION, "Remove transaction " + code + ": " + each);
					}//if:TAG_LOG
					it.remove();
				}//if:success
				
			}//for:each-transaction()
			
			//Remove after step retrieved
			removeExpired();
			
			return null != step ? step.getEvent() : null;
			
		}//:synchronized-transactions()
		
	}//nextAction()

	
	/**
	 * Validate the request against all pending transactions.
	 * 
	 * @param event request to be sent
	 * @throws NullPointerException if event is null
	 * @throws TransactionException if a pending transaction does not allow the request
	 */
	public final void dispatchEvent(final RequestBase event)
	{
		if(null == event)	throw new NullPointerException("event");
		synchronized (transactions) 
		{
			removeExpired();
			// The first transaction that refuses the request throws and stops the loop. The
			// exception reaches the caller.
			for(Iterator it = transactions.iterator(); it.hasNext() ; )
			{
				final Transaction each = (Transaction) it.next();
				each.validateEvent(event);
			}//for:each-transactions
			
		}//:synchronized-transactions()
		
	}//dispatchEvent()
	
	
	/**
	 * Remove all transactions
	 */
	public final void clearAll()
	{
		if(logEnabled)
		{
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.TRANSACTION, "Clear all transactions: " + this);
		}//if:TAG_LOG
		synchronized (transactions) 
		{
			transactions.clear();
			
		}//:synchronized-transactions()
		
	}//clearAll()
	
	
	public String toString() 
	{
		synchronized (transactions) 
		{
			return DbgEx.toString(null, transactions, 0);
		}//:synchronized-transactions()
	}//toString()	
	
	
	/**
	 * Expiry counts from the last issued step, so a transaction waiting on one notify past its
	 * limit is dropped.
	 */
	private final void removeExpired()
	{
		synchronized (transactions) 
		{
			for(Iterator it = transactions.iterator(); it.hasNext() ; )
			{
				final Transaction each = (Transaction) it.next();
				if(true == each.isExpired())
				{
					if(logEnabled)
					{
						EIMLogger.getLogger().traceInfo(EIMLogger.Loc.TRANSACTION, "Remove expired transaction: " + each);
					}//if:TAG_LOG
					it.remove();
				}//if:expired
				
			}//for:each-transactions
			
		}//:synchronized-transactions()
		
	}//removeExpired()
	
}//TransactionManager

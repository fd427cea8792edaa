/*
 * Unchecked exception for transaction handling that can carry the transaction it concerns. Every
 * constructor ends in the three-argument one.
 */
package com.zalrelix.eim.model.transaction;

public class TransactionException extends RuntimeException 
{
	private final Transaction transaction;
	public TransactionException(String message, Throwable t, final Transaction transaction)
	{
		// The transaction's text is appended straight after the message. A null transaction adds
		// nothing.
		super(message + (null != transaction ? transaction : ""), t);
		this.transaction = transaction;
	}//TransactionException()
	public TransactionException(String message) 
	{
		this(message, null, null);
	}//TransactionException()
	
	public TransactionException(String message, Throwable t)
	{
		this(message, t, null);
	}//TransactionException()
	
	public TransactionException(Throwable t)
	{
		// A null cause gives an empty message instead of the text null.
		this(null != t ? t.toString() : "", t, null);
	}//TransactionException()
	
	public TransactionException(String message, final Transaction transaction)
	{
		this(message, null, transaction);
	}//TransactionException()
	/**
	 * @return transaction object that caused exception. Null if not applicable.
	 */
	public Transaction getTransaction() {
		return transaction;
	}
	
}//TransactionException

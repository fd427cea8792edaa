package com.zalrelix.eim.service.transfer.control;

/** Interface which defines the state of a connection. */
public interface ConnectionState
	extends ControlState
{
	/**
	 * Returns whether the connection has been established.
	 * 
	 * @return true if the connection has been established
	 */
	boolean isConnected();
	
	/**
	 * Returns whether the connection has been closed.
	 * 
	 * @return true if the connection has been closed
	 */
	boolean isClosed();
}

package com.zalrelix.eim.email;

/**
 * Listener for email box events.
 * @see IEIMManipulatorEmailBox
 */
public interface IEIMListenerEmailBox
{
	/**
	 * The callback indicating that an email box event has been received.
	 * @param event the received event object
	 */
	public void onReceiveEvent(final EIMEventEmailBox event);
}

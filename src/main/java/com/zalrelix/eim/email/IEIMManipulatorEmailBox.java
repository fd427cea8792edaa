package com.zalrelix.eim.email;

/**
 * Registers and unregisters listeners of email box events, which are
 * subtypes of {@link EIMEventEmailBox}.
 */
public interface IEIMManipulatorEmailBox
{
  // Accessor and Mutator Methods
  // ------------------------------------------------------

  /**
	 * Registers <code>listener</code> to receive email box events.
	 * @param listener the listener object to subscribe for events (cannot be <code>null</code>!)
	 * @throws NullPointerException if the given argument is <code>null</code>
	 * @see #removeListener(IEIMListenerEmailBox) removeListener
	 */
	public void addListener(final IEIMListenerEmailBox listener)
		throws NullPointerException;

	/**
	 * Unregisters <code>listener</code> registered
	 * by a call to {@link #addListener(IEIMListenerEmailBox) addListener}.
	 * @param listener the listener object to unsubscribe from events (cannot be <code>null</code>!)
	 * @throws NullPointerException if the given argument is <code>null</code>
	 * @see #addListener(IEIMListenerEmailBox) addListener
	 */
	public void removeListener(final IEIMListenerEmailBox listener)
		throws NullPointerException;
}

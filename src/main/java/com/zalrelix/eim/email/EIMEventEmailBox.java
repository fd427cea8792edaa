package com.zalrelix.eim.email;

/**
 * Base type for EIM email box events.
 */
public abstract class EIMEventEmailBox
{
  // Constructor and Initialization
  // ---------------------------------------------------------

	/**
	 * No instances but subtypes of the base type.
	 */
	public EIMEventEmailBox()
	{
		// The class is abstract, so this public constructor only runs for subtypes.
		super();
	}
}

package com.zalrelix.eim.model;

/**
 * Represents an account identification of the EIM user
 * as an item of contact list.
 */
public class User extends CaseInsensitiveIdentity
{
	// Constructor and Initialization ------------------------------------------------------------

	/**
	 * Initializes user identification object by its name.
	 * @param name name of user
	 */
  public User(final String name)
	{
		super(name);
	}

	@Override
	public boolean isCaseInsensitive()
	{
		// Always true, so "ABC" and "abc" compare equal and hash alike.
		return true;
	}
}

package com.zalrelix.eim.model;

/**
 * The data interface related to a user who wants to log in the EIM system.
 */
public interface IEIMPropertiesIdent extends Identifiable
{
	/**
	 * Returns the password used for authentication.
	 * @return the user's password
	 */
	public String getPassword();

	/**
	 * Returns application string identifying current application,
	 * a default value if none was given.
	 * @return application identification string
	 */
	public String getApplicationIdentify();
}

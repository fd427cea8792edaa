/*
 * Declares the permit-mode constants and the contact access check that
 * ContactListPermissionChecker applies against the contact list's mode.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.NotPermittedException;

/**
 * Checks access permission to a certain contact.
 */
public interface IContactPermissionChecker
{
	/**
	 * ContactListPermissionChecker rejects any mode value other than these four with
	 * IllegalArgumentException.
	 */
	public static final int MODE_DENY_ALL = 0;

  public static final int MODE_ALLOW_ALL = 1;

	public static final int MODE_PERMIT_LIST = 2;

  public static final int MODE_DENY_LIST = 3;

  public void checkPermission(final int type, final User contactId)
     throws NotPermittedException;
}

package com.zalrelix.eim.service.yim;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.Group;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Contact group with its users.
 */
public final class ContactGroup {

	private final Group owner;
	/**
	 * Insertion-ordered set of YimUserUid. Adding a uid that is already present changes nothing
	 * and returns false.
	 */
	private final Set users;

	/**
	 * @param owner group description
	 */
	public ContactGroup(Group owner)
	{
		this.owner = owner;
		this.users = new LinkedHashSet();
	}

	/**
	 * Get full description for the group
	 * 
	 * @return {@link Group}
	 */
	public Group getOwner()
	{
		return this.owner;
	}

	/**
	 * Add <code>user</code>
	 * 
	 * @param uid user to add
	 * @return true if this list did not already contain the specified element
	 */
	public final boolean addUser(YimUserUid uid)
	{
		return this.users.add(uid);
	}

	/**
	 * Get all users in the group
	 * 
	 * @return {@link Set} of {@link YimUserUid}
	 */
	public Set getUsers()
	{
		// The live set is returned, not a copy, so changes through it alter this group.
		return this.users;
	}

	@Override
	public String toString()
	{
		return "uid=" + this.owner + DbgEx.toString(", users: ", this.users, 1);
	}
}

package com.zalrelix.eim.model;

import com.zalrelix.eim.model.conference.ConferenceId;

/**
 * Gives access to the contacts, groups and conference sessions of the
 * contact list by their names.
 */
public interface IdFactory
{
  // Constants and Enumerated Types
  // ---------------------------------------------------------------------

	public static final int MODE_FIRST = 1;

	/**
	 * The mode constants run from 1 to 4 with no zero, so an int left at its default value matches
	 * none of them.
	 */
	public static final int MODE_SECOND = 2;

	public static final int MODE_THIRD = 3;

	public static final int MODE_FOURTH = 4;

  // Accessor and Mutator Methods
  // ------------------------------------------------------

	/**
	 * Updates permission for contact item.
	 * @param id contact item identification
	 * @param permissionValue contact's permission value
	 * @throws IllegalArgumentException
	 */
	public void setContactPermission(final String id, final int permissionValue)
		throws IllegalArgumentException;

	/**
	 * Returns user identifier for the specified <code>userName</code>.
	 * @param userName name of the user in contact list
	 */
  public User getContact(String userName);

  /**
   * Returns group identifier for the specified <code>groupName</code>.
   * @param groupName group to search
   */
  public Group getGroup(String groupName);

  /**
   * Returns conference session identifier for the specified name.
   * @param sessionName name of multi-user conference chat session
   */
  public ConferenceId getSessionByName(String sessionName);

  /***
   * Returns the current conference session.
   */
  public ConferenceId getCurrentSession();

  /**
   * Returns contact entry information associated with <code>contact</code>.
   * @param contact user identifier instance
   * @return current contact element information
   */
  public ContactEntry getContactEntry(User contact);

  /**
   * Returns contact entry information associated with <code>contact</code>
   * and <code>profile</code>.
   * @param contact user identifier instance
   * @param profile profile information to associate with contact
   * @return contact element information
   */
  public ContactEntry getContactEntryWith(User contact, UserDetails profile);

  /**
   * Gets associated contact group info.
   * @param groupId contact group identifier.
   */
  public ContactId getGroupInfo(Group groupId);

  /**
   * Returns the default group.
   */
  public Group getDefaultGroup();
}

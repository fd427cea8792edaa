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
	 * Validates a name string of the given type.
	 * @param input string to check
	 * @param type string type: 1 username, 2 nickname, 3 group, 4 conference
	 * @throws IllegalArgumentException if the string is not valid
	 */
	public void validateString(final String input, final int type)
		throws IllegalArgumentException;

	/**
	 * Returns user identifier for the specified <code>userName</code>.
	 * @param userName name of the user in contact list
	 */
  public User createUsername(String userName);

  /**
   * Returns group identifier for the specified <code>groupName</code>.
   * @param groupName group to search
   */
  public Group createGroupName(String groupName);

  /**
   * Returns conference session identifier for the specified name.
   * @param sessionName name of multi-user conference chat session
   */
  public ConferenceId createConferenceId(String sessionName);

  /***
   * Returns a new conference session identifier with a random name.
   */
  public ConferenceId createRandomConferenceId();

  /**
   * Returns contact entry information associated with <code>contact</code>.
   * @param contact user identifier instance
   * @return current contact element information
   */
  public ContactEntry createContactEntry(User contact);

  /**
   * Returns contact entry information associated with <code>contact</code>
   * and <code>profile</code>.
   * @param contact user identifier instance
   * @param profile profile information to associate with contact
   * @return contact element information
   */
  public ContactEntry createContactInGroup(User contact, UserDetails profile);

  /**
   * Gets associated contact group info.
   * @param groupId contact group identifier.
   */
  public ContactId createContactId(Group groupId);

  /**
   * Returns the default group.
   */
  public Group getDefaultGroupName();
}

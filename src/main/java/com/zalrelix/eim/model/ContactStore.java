package com.zalrelix.eim.model;

import java.util.Set;

/**
 * Queries on the contact list: contacts, their entries and settings,
 * groups and the main, permit and deny lists.
 */
public interface ContactStore
{
   /**
    * Checks whether a contact with specified <code>identifyable</code> is contained.
    * @param identifyable user's identity instance
    */
   public boolean hasContact(final User identifyable);

   /**
    * Checks whether the specified identity is listed in the list of the given type.
    * @param identifyable user's identity instance
    * @param type list type
    * @return returns <code>true</code> if user's identity is listed in the specified list type,
    *         <code>false</code> for mismatch
    * @throws NullPointerException if an argument is undefined, i.e. <code>null</code>
    */
   public boolean hasContactOfType(final User identifyable,
                                   final UidList type)
      throws NullPointerException;

   /**
    * Gets the contact list entry of the specified identity.
    * @param itemId user's identity instance
    * @return contact list entry instance model
    */
   public ContactEntry getEntry(final User itemId);

   /**
    * Gets the details of the specified contact.
    * @param userName name of the user
    */
   public UserDetails getContactSettings(final User userName);

   /**
    * Obtains the details of the own user.
    * @return user's own profile
    */
   public UserDetails getSettings();

   /**
    * Gets the presence status information of the contact list.
    */
   public PresenceStatus getContactListInfo();

   /**
    * Returns the identity of the own user.
    */
   public User getOwnContact();

   /**
    * Returns the set of groups the contact belongs to.
    * @param item contact identity
    */
   public Set getGroupsOf(final User item);

   /**
    * Gets the set of all groups.
    */
   public Set getAllGroups();

   /**
    * Gets the set of contacts of the list of the given type.
    * @param type list type
    */
   public Set getContactsOfType(final UidList type);
}

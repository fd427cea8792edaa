package com.zalrelix.eim.service.msn;

/**
 * getGroupInfo returns the same roster type that SessionHandler.getGroup returns.
 */
public interface ContactGroup {
    /**
     * Get the roster of this contact group.
     *
     * @return roster
     */
    ContactRoster getGroupInfo();

    /**
     * Get the nick name of this contact group.
     *
     * @return the nick name of this contact group
     */
    String getNickname();

    /**
     * Get the label of this contact group.
     *
     * @return the label of this contact group
     */
    String getLabel();

    /**
     * Get the list of contacts in this contact group.
     *
     * @return array of contacts that are members in this group
     */
    ContactEntry[] getMembers();

    /**
     * Test if a contact is a member of this group.
     *
     * @param entry the contact to find
     * @return true if contact is a member
     */
    boolean containsMember(ContactEntry entry);

    /**
     * Test if this contact group is empty.
     */
    boolean isEmpty();
}

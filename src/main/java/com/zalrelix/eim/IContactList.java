package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.util.Enumeration;

/**
 * Contact list with groups and contacts.
 */
public interface IContactList
{

    // ************************************************************
    // Contact list types

    /**
     * Deny all users except specified in contact list.
     */
    static final int DENY_ALL = 0;

    /**
     * Permit all for everyone except specified users in deny list.
     */
    static final int PERMIT_ALL = 1;

    /**
     * Permit only specified in permit list.
     */
    static final int PERMIT_SOME = 2;

    /**
     * Deny specified in deny list.
     */
    static final int DENY_SOME = 3;

    /**
     * List of groups with members. (General contact list).
     */
    static final int CONTACT_LIST = 1;

    /**
     * List of permitted users.
     */
    static final int PERMIT_LIST = 2;

    /**
     * List of users not permitted for us.
     */
    static final int DENY_LIST = 3;

    /**
     * @return privacy list type
     */
    public int getListType();

    /**
     * Get groups names.
     * @return count of unique group names in contact list
     */
    public int getGroupCount();

    /**
     * @return enumeration of group names
     */
    public Enumeration getGroups();

    /**
     * Get contact presence groups.
     * @param contactName user name
     * @return count of groups where user is in contact list
     * @throws NullPointerException if <code>contactName</code> is <code>null</code>
     * @throws IllegalArgumentException if <code>contactName</code> is empty
     */
    public int getGroupCountForContact( String contactName ) throws NullPointerException, IllegalArgumentException,
            EIMExceptionContainer;

    /**
     * Get contact presence groups.
     * @param contactName user name
     * @return iterator against group names where this user is in contact list
     * @throws NullPointerException if <code>contactName</code> is <code>null</code>
     * @throws IllegalArgumentException if <code>contactName</code> is empty
     */
    public Enumeration getAllGroupsForContact( String contactName ) throws NullPointerException,
            IllegalArgumentException, EIMExceptionContainer;

    /**
     * Get contact presence groups.
     * @param contact contact
     * @return iterator against group names where this user is in contact list
     * @throws NullPointerException if <code>contact</code> is <code>null</code>
     */
    public Enumeration getAllGroupsForContact( IContact contact ) throws NullPointerException, EIMExceptionContainer;

    /**
     * @return count of contacts in contact list
     */
    public int getContactCount();

    /**
     * @return array of all users from contact list
     */
    public IContact[] getContacts();

    /**
     * Get contact count in group.
     * @param groupName name from group set 
     * @return count of users in group
     * @throws NullPointerException if <code>groupName</code> is <code>null</code>
     * @throws IllegalArgumentException if group isn't in contact list
     */
    public int getGroupContactCount( String groupName ) throws NullPointerException, IllegalArgumentException,
            EIMExceptionContainer;

    /**
     * Get contacts in group.
     * @param groupName name from group set 
     * @return enumeration of IContact elements 
     * @throws NullPointerException if <code>groupName</code> is <code>null</code>
     * @throws IllegalArgumentException if group isn't in contact list
     */
    public Enumeration getContactsInGroup( String groupName ) throws NullPointerException, IllegalArgumentException,
            EIMExceptionContainer;

    /**
     * Get contact by name.
     * @param groupName name from group set
     * @param contactName user name 
     * @return IContact element 
     * @throws NullPointerException if <code>groupName</code> or <code>contactName</code> is <code>null</code>
     * @throws IllegalArgumentException if group isn't in contact list or user not contains in group
     */
    public IContact getContactInGroup( String groupName, String contactName ) throws NullPointerException,
            IllegalArgumentException, EIMExceptionContainer;

    /**
     * User group.
     * @param groupName group name
     * @return <code>true</code> if group is a default group
     * @throws NullPointerException if <code>groupName</code> is <code>null</code>
     */
    public boolean isGroupDefault( String groupName ) throws NullPointerException;
}

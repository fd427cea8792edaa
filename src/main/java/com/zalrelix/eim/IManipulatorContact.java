package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Contact-list and group changes made on the server. The boolean results report whether anything
 * changed: false means the contact or group was already added, removed or renamed, not that the
 * call failed. A null argument throws NullPointerException and an empty name throws
 * IllegalArgumentException. IllegalStateException, which every mutating method declares, means the
 * operation is not supported. Server failures surface as EIMExceptionNet. In the four-argument
 * addContactToList, a null listName puts the contact only in groupName. getListType returns one of
 * the privacy modes DENY_ALL, PERMIT_ALL, PERMIT_SOME or DENY_SOME (0 to 3). Do not compare it
 * with CONTACT_LIST, PERMIT_LIST or DENY_LIST: these reuse the values 1 to 3, so PERMIT_ALL equals
 * CONTACT_LIST.
 */
public interface IManipulatorContact
{
    /**
     * @return privacy list type
     * @see com.zalrelix.eim.IContactList#DENY_ALL
     * @see com.zalrelix.eim.IContactList#DENY_SOME
     * @see com.zalrelix.eim.IContactList#PERMIT_ALL
     * @see com.zalrelix.eim.IContactList#PERMIT_SOME
     */
    public int getListType();

    /**
     * Adds contact to specified group in contact list.
     * 
     * @param contactName
     *            user name (screen name or UID)
     * @param groupName
     *            group name
     * @param nickName
     *            initial nickname, may be <code>null</code>
     * @return <code>true</code> if added, <code>false</code> if already contains
     * @throws NullPointerException
     *             if <code>contactName</code> or <code>groupName</code> is
     *             <code>null</code>
     * @throws IllegalArgumentException
     *             if contact name is empty
     * @throws EIMExceptionNet
     *             if failed to add contact to server
     */
    public boolean addContactToList( String contactName, String groupName, String nickName )
            throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet;

    /**
     * Adds contact to specified groups in contact list.
     * 
     * @param contactName
     *            user name (screen name or UID)
     * @param groupName
     *            group name
     * @param listName
     *            additional group name or <code>null</code> if contact is
     *            present only in added group
     * @param nickName
     *            initial nickname, may be <code>null</code>
     * @return <code>true</code> if added, <code>false</code> if already contains
     * @throws NullPointerException
     *             if <code>contactName</code> or <code>groupName</code> is
     *             <code>null</code>
     * @throws IllegalArgumentException
     *             if contact name is empty
     * @throws EIMExceptionNet
     */
    public boolean addContactToList( String contactName, String groupName, String listName, String nickName )
            throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet;

    /**
     * Copy contact to group on server.
     * 
     * @param contactName
     *            contact name
     * @param groupName
     *            group name
     * @throws IllegalStateException
     *             if operation is not supported
     * @throws NullPointerException
     *             if arguments are <code>null</code>
     * @throws IllegalArgumentException
     *             if <code>groupName</code> is empty
     * @throws EIMExceptionNet
     *             if failed add user to server
     */
    public boolean copyContact( String contactName, String groupName ) throws NullPointerException,
            IllegalArgumentException, IllegalStateException, EIMExceptionNet;

    /**
     * Move contact to another group.
     * 
     * @param contactName
     *            contact name
     * @param fromGroupName
     *            group name
     * @param toGroupName
     *            target group name
     * @throws IllegalStateException
     *             if move is not supported
     * @throws NullPointerException
     *             if arguments are <code>null</code>
     * @throws IllegalArgumentException
     *             if <code>groupName</code> is empty
     * @throws EIMExceptionNet
     *             if failed group or user on server
     */
    public boolean moveContact( String contactName, String fromGroupName, String toGroupName )
            throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet;

    /**
     * Remove contact in list.
     * 
     * @param contactName
     *            screen name or UID
     * @param groupName
     *            group to remove
     * @return <code>true</code> if removed, <code>false</code> if already
     *         removed
     * @throws IllegalStateException
     *             if operation is not supported
     * @throws NullPointerException
     *             if arguments are <code>null</code>
     * @throws IllegalArgumentException
     *             if <code>groupName</code> is empty
     * @throws EIMExceptionNet
     *             if failed remove user from server
     */
    public boolean removeContact( String contactName, String groupName ) throws NullPointerException,
            IllegalArgumentException, IllegalStateException, EIMExceptionNet;

    /**
     * Create group on server.
     * 
     * @param groupName
     *            group name
     * @return <code>true</code> if added, <code>false</code> if already
     *         added
     * @throws NullPointerException
     *             if arguments are <code>null</code>
     * @throws IllegalArgumentException
     *             if <code>groupName</code> is empty
     * @throws EIMExceptionNet
     *             if failed add group to server
     */
    public boolean addGroup( String groupName ) throws NullPointerException, IllegalArgumentException,
            IllegalStateException, EIMExceptionNet;

    /**
     * Remove group on server.
     * 
     * @param groupName
     *            group name
     * @return <code>true</code> if removed, <code>false</code> if already
     *         removed
     * @throws IllegalStateException
     *             if operation is not supported
     * @throws NullPointerException
     *             if arguments are <code>null</code>
     * @throws IllegalArgumentException
     *             if <code>groupName</code> is empty
     * @throws EIMExceptionNet
     *             if failed remove group from server
     */
    public boolean removeGroup( String groupName ) throws NullPointerException, IllegalArgumentException,
            IllegalStateException, EIMExceptionNet;

    /**
     * Rename group on server.
     * 
     * @param groupName
     *            group name
     * @param newName
     *            new name
     * @return <code>true</code> if renamed, <code>false</code> if already
     *         renamed
     * @throws NullPointerException
     *             if arguments are <code>null</code>
     * @throws IllegalArgumentException
     *             if <code>groupName</code> is empty
     * @throws EIMExceptionNet
     *             if failed rename group on server
     */
    public boolean renameGroup( String groupName, String newName ) throws NullPointerException,
            IllegalArgumentException, IllegalStateException, EIMExceptionNet;

}

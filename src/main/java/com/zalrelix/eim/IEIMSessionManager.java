/*
 * Declares the operations of a session manager over the local user's session and the contact lists
 * of that session. Methods about the session itself (user, transport, presence data, state,
 * connect) declare IllegalStateException. Contact and group methods mostly take a UidList naming
 * the list they act on, and the ones that change or read entries declare EIMExceptionContainer.
 * Results come back as plain Set, Map, Enumeration or ContactId values.
 */
package com.zalrelix.eim;

import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.PresenceStatus;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.util.relation.Relation;

import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

public interface IEIMSessionManager
{
    void reset();

    void setUser( final User user ) throws IllegalStateException;

    User getUser() throws IllegalStateException;

    boolean isUserConnected( final User user ) throws IllegalStateException;

    String getUserName() throws IllegalStateException;

    UserDetails getTransport() throws IllegalStateException;

    PresenceStatus getConnectionData() throws IllegalStateException;

    void setState( final EIMState state ) throws IllegalStateException;

    void setConnectionData( final PresenceStatus status ) throws IllegalStateException;

    /**
     * Takes a maximum datagram size together with the transport details, matching
     * setContactTransport below, which does the same per contact.
     */
    void setTransport( final UserDetails transport, int maxDatagramSize ) throws IllegalStateException;

    void connect() throws IllegalStateException;

    boolean isConnected() throws IllegalStateException;

    boolean isContactOnline( final User user );

    boolean hasContact( final UidList uidList, final User user );

    boolean hasGroup( final UidList uidList, final Group group );

    boolean hasContactInGroup( final UidList uidList, final User user, final Group group );

    /**
     * The contact goes into the list given by uidList, with srcGroup naming the group it is added
     * under.
     */
    void addContact( final UidList uidList, final ContactEntry contact, final Group srcGroup)
            throws EIMExceptionContainer;

    void removeContact( final User user ) throws EIMExceptionContainer;

    boolean setContactData( final User user, final PresenceStatus data ) throws EIMExceptionContainer;

    void setContactTransport( final User user, final UserDetails details, final int maxDatagramSize )
            throws EIMExceptionContainer;

    /**
     * Move and copy both take only a destination group, so the contact's current group must be
     * found from the list itself.
     */
    void moveContact( final UidList uidList, final User user, final Group dstGroup )
            throws EIMExceptionContainer;

    void copyContact( UidList uidList, User user, final Group dstGroup )
            throws EIMExceptionContainer;

    /**
     * Replaces the entries of a whole list, whereas setGroupContacts below works on a single
     * group.
     */
    void setContactList( UidList uidList, ContactId entries ) throws EIMExceptionContainer;
    
    void removeGroup(UidList uidList, Group srcGroup) throws EIMExceptionContainer;

    void setGroupContacts(UidList uidList, Group srcGroup, ContactId entries)
            throws EIMExceptionContainer;

    /**
     * Returns the same ContactId type that setGroupContacts accepts, so a group's entries can be
     * read, changed and written back.
     */
    ContactId getGroupContacts(UidList uidList, Group srcGroup) throws EIMExceptionContainer;

    ContactId getContactListByName( UidList uidList, String groupName)
            throws EIMExceptionContainer;

    int getContactCount( UidList uidList);

    int getContactGroupCount( UidList uidList, User user)
            throws EIMExceptionContainer;

    Set getGroupNames( UidList uidList);

    Set getGroupsForContact( UidList uidList, User user)
            throws EIMExceptionContainer;

    Enumeration getGroupEnumeration( UidList uidList);

    ContactEntry getContactData( final User user) throws EIMExceptionContainer;

    int getGroupTotal( UidList uidList);

    int getContactTotal( UidList uidList);

    int getGroupContactCount( UidList uidList, Group group)
            throws EIMExceptionContainer;

    Set getContacts( UidList uidList);

    /**
     * The only lookup here that also declares NullPointerException, apart from
     * EIMExceptionContainer.
     */
    Enumeration getContactsInGroup( UidList uidList, Group group)
            throws NullPointerException, EIMExceptionContainer;

    Map getProperties( UidList uidList);

    Map getPropertyMap( UidList uidList);

    Relation getPictureSource( UidList uidList);
}

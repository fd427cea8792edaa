/*
 * Answers contact-list queries for one list type from structures handed in by the caller: users
 * maps each User to its ContactEntry, the keys of groups are the Group objects, and userToGroup
 * links users to groups. Names from callers are turned into a User through the IdFactory, or
 * matched against group display names, and then looked up in these structures. Each contact
 * returned is a new ContactImpl built by createContact from the shared entry, the group it is
 * shown in, the list type and the picture and detail sources. No method here writes to the maps or
 * the relation.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.picture.PictureService;
import com.zalrelix.eim.util.relation.Relation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Read-only view of one list (main, permit or deny) taken from the contact store: its groups,
 * its contacts and the contact-to-group relation at the time the view was made. The contact
 * entries themselves are shared with the store, so their presence stays current.
 */
final class ContactListImpl implements IContactList {
    /**
     * Service code, only passed on to each ContactImpl made here.
     */
    private final int protocol;
    /**
     * Supplies the list type id, both for getListType and for every contact created.
     */
    private final UidList uidList;
    /** User -> ContactEntry of the users in this list. */
    private final Map users;
    /** Group -> ContactId of the groups in this list. */
    private final Map groups;
    /** User -> Group relation of this list. */
    private final Relation userToGroup;
    /**
     * pictureSource and propertySource are only handed to the contacts; idFactory turns contact
     * names into the User keys of users and userToGroup.
     */
    private final PictureService pictureSource;
    private final UserStatusHandler propertySource;
    private final IdFactory idFactory;

    /**
     * userAlwaysInGroup is taken for the list's rule but not needed by this read-only view: the
     * default group is reported from the group itself.
     */
    ContactListImpl(final int protocol, final UidList uidList, final Map users, final Map groups,
                    final Relation userToGroup, final boolean userAlwaysInGroup,
                    final PictureService pictureSource, final UserStatusHandler propertySource,
                    final IdFactory idFactory) {
        // The maps and the relation are kept by reference, so every query reads whatever they hold
        // at that moment.
        this.protocol = protocol;
        this.uidList = uidList;
        this.users = users;
        this.groups = groups;
        this.userToGroup = userToGroup;
        this.pictureSource = pictureSource;
        this.propertySource = propertySource;
        this.idFactory = idFactory;
    }

    /**
     * Builds a ContactImpl from explicit arguments; createContact calls it with this list's
     * protocol, list type and sources.
     */
    static ContactImpl newContact(final int protocol, final int listType, final ContactEntry contact,
                                  final Group group, final PictureService pictureSource,
                                  final UserStatusHandler propertySource) {
        return new ContactImpl(protocol, listType, contact, group, pictureSource, propertySource);
    }

    /**
     * Wraps one group in a GroupRename; the two-argument form below pairs an old group with its
     * new one.
     */
    static GroupRename newGroupRef(final Group group) {
        return new GroupRename(group);
    }

    static GroupRename newSubgroupRef(final Group oldGroup, final Group newGroup) {
        return new GroupRename(oldGroup, newGroup);
    }

    //--- Interface IContactList ----------------------------------------------------------------
    public int getListType() {
        return uidList.getTypeId();
    }

    public int getGroupCount() {
        return groups.size();
    }

    public Enumeration getGroups() {
        // Copies the display names into a new list, so the returned enumeration does not iterate
        // the groups map itself; the order is the map's key order.
        final List names = new ArrayList(groups.size());
        for (Iterator iter = groups.keySet().iterator(); iter.hasNext(); ) {
            names.add(((Group) iter.next()).getName());
        }
        return Collections.enumeration(names);
    }

    public int getGroupCountForContact(final String contactName)
        throws NullPointerException, IllegalArgumentException, EIMExceptionContainer {
        // toUser throws NullPointerException for a null name; the count is taken from the
        // relation's forward side for that user.
        return userToGroup.countFrom(toUser(contactName));
    }

    public Enumeration getAllGroupsForContact(final String contactName)
        throws NullPointerException, IllegalArgumentException, EIMExceptionContainer {
        final List names = new ArrayList();
        // Walks the user's groups through the relation and returns only their names, not the Group
        // objects.
        for (Enumeration en = userToGroup.getRelated(toUser(contactName)); en.hasMoreElements(); ) {
            names.add(((Group) en.nextElement()).getName());
        }
        return Collections.enumeration(names);
    }

    public Enumeration getAllGroupsForContact(final IContact contact)
        throws NullPointerException, EIMExceptionContainer {
        // Checked here so a null contact fails before getName is called; the lookup then goes by
        // name as in the overload above.
        if (null == contact) {
            throw new NullPointerException("contact");
        }
        return getAllGroupsForContact(contact.getName());
    }

    public int getContactCount() {
        return users.size();
    }

    /**
     * One contact per user, shown in its first group.
     */
    public IContact[] getContacts() {
        // Example: with user A in groups G1 and G2 and user B in none, the result holds one
        // contact for A shown in G1, the first group the relation enumerates, and none for B,
        // whether B's lookup yields an empty enumeration or throws.
        final List result = new ArrayList(users.size());
        for (Iterator iter = users.entrySet().iterator(); iter.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) iter.next();
            try {
                final Enumeration en = userToGroup.getRelated((User) entry.getKey());
                if (en.hasMoreElements()) {
                    result.add(createContact((ContactEntry) entry.getValue(), (Group) en.nextElement()));
                }
            } catch (EIMExceptionContainer e) {
                // the user has no group in this list
            }
        }
        return (IContact[]) result.toArray(new IContact[result.size()]);
    }

    public int getGroupContactCount(final String groupName)
        throws NullPointerException, IllegalArgumentException, EIMExceptionContainer {
        // findGroup throws IllegalArgumentException for an unknown name, so a missing group is
        // reported rather than counted as zero.
        return userToGroup.countTo(findGroup(groupName));
    }

    public Enumeration getContactsInGroup(final String groupName)
        throws NullPointerException, IllegalArgumentException, EIMExceptionContainer {
        final Group group = findGroup(groupName);
        final List result = new ArrayList();
        // Walks the relation backwards from the group to its users and looks each one up in users;
        // every contact is shown in the requested group.
        for (Enumeration en = userToGroup.getInverseRelated(group); en.hasMoreElements(); ) {
            result.add(createContact((ContactEntry) users.get(en.nextElement()), group));
        }
        return Collections.enumeration(result);
    }

    public IContact getContactInGroup(final String groupName, final String contactName)
        throws NullPointerException, IllegalArgumentException, EIMExceptionContainer {
        final Group group = findGroup(groupName);
        final User user = toUser(contactName);
        final ContactEntry entry = (ContactEntry) users.get(user);
        // The group and the user are resolved first, then the pair is checked; the relation's
        // exception is rethrown as IllegalArgumentException with it as cause, so a user outside
        // the group is reported like an unknown group.
        try {
            userToGroup.checkRelation(user, group);
        } catch (EIMExceptionContainer e) {
            throw new IllegalArgumentException("User " + contactName + " is not in group " + groupName, e);
        }
        return createContact(entry, group);
    }

    public boolean isGroupDefault(final String groupName) throws NullPointerException {
        // lookupGroup rather than findGroup, so an unknown name yields false instead of an
        // exception; a null name still throws.
        final Group group = lookupGroup(groupName);
        return null != group && group.isDefault();
    }

    //--- Implementation ------------------------------------------------------------------------
    private ContactImpl createContact(final ContactEntry entry, final Group group) {
        // Each call builds a new ContactImpl around the shared entry, reading the list type from
        // uidList every time.
        return newContact(protocol, uidList.getTypeId(), entry, group, pictureSource, propertySource);
    }

    private User toUser(final String contactName) {
        if (null == contactName) {
            throw new NullPointerException("contactName");
        }
        // Rejecting null here gives every name-based query the same NullPointerException; the
        // factory then builds the User used as key.
        return idFactory.createUsername(contactName);
    }

    /**
     * Finds the group of this list whose name is exactly <code>groupName</code>, as the store does.
     */
    private Group lookupGroup(final String groupName) {
        if (null == groupName) {
            throw new NullPointerException("groupName");
        }
        // Linear scan of the group keys: if two groups accept the name, the one first in the map's
        // order is returned.
        for (Iterator iter = groups.keySet().iterator(); iter.hasNext(); ) {
            final Group group = (Group) iter.next();
            if (group.hasDisplayName(groupName)) {
                return group;
            }
        }
        return null;
    }

    private Group findGroup(final String groupName) {
        final Group group = lookupGroup(groupName);
        if (null == group) {
            throw new IllegalArgumentException("Group is not in the list: " + groupName);
        }
        return group;
    }

    @Override
    public String toString() {
        // Only counts are printed, so the output stays short for large lists.
        return "list=" + uidList + ", groups=" + groups.size() + ", contacts=" + users.size();
    }
}

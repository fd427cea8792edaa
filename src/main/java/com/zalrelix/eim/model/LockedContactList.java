/*
 * Keeps a contact store of main, permit and deny lists behind one read/write lock, and turns edit
 * requests into either queued change events or direct local edits. Each IManipulatorContact from
 * createManipulator checks the service caps and the current lists under the read lock, then
 * releases it. If the list kind is supported by the caps, it hands events such as UserAdd or
 * GroupRemoveEvent to the ChangeListener. Otherwise it applies the change through the package
 * methods, which take the write lock, update the store and then report added, updated or removed
 * groups and contacts to the optional ContactListListener. When contacts need not sit in a group,
 * the default group is exclusive: a contact there is in no other group, and adding it to another
 * group takes it out of the default one. Other methods read or set owner data, presence settings
 * and snapshots under the same lock.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMSessionManager;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.event.GroupAddEvent;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.ResultMapEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserChecksumList;
import com.zalrelix.eim.model.event.UserList;
import com.zalrelix.eim.model.event.UserMove;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.PictureService;
import com.zalrelix.eim.util.ByteUtil;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.relation.Relation;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * readLock and writeLock come from one ReentrantReadWriteLock, which cannot upgrade a held read
 * lock to a write lock. For that reason every manipulator releases its read lock before it calls a
 * method that takes the write lock; calling replaceContactEntry while still holding the read lock
 * would block that thread forever.
 */
final class LockedContactList {
    /**
     * Read once when the class loads, from the logger tag "LogCLDetails" with default false. When
     * true, each manipulator request is logged with its kind and the raw uid or group name it was
     * given.
     */
    private static final boolean logDetails = EIMLogger.getLogger().getTag("LogCLDetails", false);
    public static final int DEFAULT_FLAG = 1;
    /**
     * Receives, through onDetailsChanged, every event the manipulators build for supported list
     * kinds, plus the checksum requests from sendChecksumRequests. Each of those calls is made
     * after the lock has been released.
     */
    private final ChangeListener actionQueue;
    private final IEIMCaps caps;
    private final IdFactory idFactory;
    private final Lock readLock;
    /**
     * May be null; every notifying method checks it first. Calls normally come after the write
     * lock is released, but the addContactEntry and moveContactEntry calls made from inside each
     * other run while the outer method still holds the write lock.
     */
    private final ContactListListener listener;
    private final int ownerId;
    private final PictureService pictureCache;
    /**
     * Created in the constructor as a ContactList with the owner set, and never replaced. Apart
     * from getSelfUid, isSelf and the isUserConnected owner checks in the manipulators, all access
     * goes through readLock or writeLock.
     */
    private final IEIMSessionManager contactStore;
    private final UserStatusHandler statusHandler;
    private final Lock writeLock;

    /**
     * Edits the single list passed to createManipulator. Every operation follows the same pattern:
     * check the cap, gather and validate state under the read lock, release it, then either queue
     * events on actionQueue when supportsListType is true, or edit the local store through the
     * write-locked methods when it is false. Without SingleListManipulation, the per-contact
     * events are wrapped in UserList or ResultMapEvent together with the full set of groups each
     * contact ends up in.
     */
    private class ContactListManipulator implements IManipulatorContact {
        private UidList uidList;

        private ContactListManipulator(UidList uidList) {
            this.uidList = uidList;
        }

        /**
         * Returns false for soft refusals: a permit or deny list, a contact not in the source
         * group, one already in the destination, or a default-group conflict. It throws
         * IllegalArgumentException for the owner or for an unknown contact or group, and
         * UnsupportedOperationException when UserMove is missing.
         */
        public boolean moveContact(String targetUid, String source, String dest) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet {
            if (this.uidList.isPermit() || this.uidList.isDeny()) {
                LockedContactList.traceWarn("Ignoring request to move contact in permit or deny list");
                return false;
            } else if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.UserMove)) {
                User targetId = LockedContactList.this.idFactory.createUsername(targetUid);
                // isUserConnected is true for the owner's own uid here, so the owner can never be
                // moved into their own list.
                if (LockedContactList.this.contactStore.isUserConnected(targetId)) {
                    throw new IllegalArgumentException("Cannot move Yourself");
                }
                int numGroups;
                Set contacts = null;
                // Computed before locking. It is true only for the main list with
                // UserAlwaysInGroup; when it is false, the default group is exclusive, and that
                // drives the default-group checks below.
                boolean ownerInGroup = LockedContactList.this.requiresUserInGroup(this.uidList);
                ContactEntry contactEntry;
                ContactId oldEntry;
                ContactId newEntry;
                LockedContactList.this.readLock.lock();
                try {
                    if (LockedContactList.logDetails) {
                        LockedContactList.this.traceInfo(new StringBuffer().append("Request move User: '").append(targetUid).append('\'').toString());
                    }
                    if (this.uidList.isPermit() || this.uidList.isDeny()) {
                        throw new IllegalArgumentException(new StringBuffer().append("User cannot be moved in permit/deny list : ").append(targetId).toString());
                    }
                    // Without UserMoveCustom, the move is sent further down as an add followed by
                    // a remove. That briefly puts the contact in two groups, so
                    // UserInMultipleGroup must then be supported.
                    if (!LockedContactList.this.caps.isSupported(IEIMCaps.Cap.UserMoveCustom) && !LockedContactList.this.caps.isSupported(IEIMCaps.Cap.UserInMultipleGroup)) {
                        throw new IllegalArgumentException(new StringBuffer().append("User cannot be in multiple groups : ").append(targetId).toString());
                    }
                    try {
                        contactEntry = LockedContactList.this.contactStore.getContactData(targetId);
                    } catch (EIMExceptionContainer e) {
                        throw new IllegalArgumentException(e);
                    }
                    try {
                        oldEntry = LockedContactList.this.contactStore.getContactListByName(this.uidList, source);
                    } catch (EIMExceptionContainer e) {
                        throw new IllegalArgumentException(e);
                    }
                    // The source group is resolved before the contact is checked, so an unknown
                    // source name throws, while a known group that lacks the contact only returns
                    // false.
                    if (!LockedContactList.this.contactStore.hasContactInGroup(this.uidList, targetId, oldEntry.getUid())) {
                        LockedContactList.traceWarn(new StringBuffer().append("User ").append(targetId).append(" does not exist").toString());
                        return false;
                    }
                    try {
                        newEntry = LockedContactList.this.contactStore.getContactListByName(this.uidList, dest);
                    } catch (EIMExceptionContainer e) {
                        throw new IllegalArgumentException(e);
                    }
                    if (LockedContactList.this.contactStore.hasContactInGroup(this.uidList, targetId, newEntry.getUid())) {
                        LockedContactList.traceWarn(new StringBuffer().append("User ").append(targetId).append(" already exists").toString());
                        return false;
                    }
                    // If the group count lookup fails, the failure is logged and numGroups stays
                    // 0, which disables the default-group check below and makes the remove event
                    // carry a count of 1.
                    numGroups = 0;
                    try {
                        numGroups = LockedContactList.this.contactStore.getContactGroupCount(this.uidList, targetId);
                    } catch (Exception e) {
                        LockedContactList.traceErrorWithException("User without group!", e);
                    }
                    // With the default group exclusive, a contact in Work and Friends (numGroups
                    // 2) cannot be moved from Work to the default group, because it would still be
                    // in Friends. A contact only in Work (numGroups 1) may be moved there.
                    if (!ownerInGroup && numGroups > 1 && newEntry.getUid().isDefault()) {
                        LockedContactList.traceWarn(new StringBuffer().append("Cannot move to default group if the ").append(targetId).append(" is in another group too").toString());
                        return false;
                    }
                    // The contact's current groups are copied, the source is swapped for the
                    // destination, and the result travels with the events. For example, {Friends,
                    // Work} moved from Work to Family becomes {Friends, Family}.
                    if (LockedContactList.this.supportsListType(this.uidList) && !LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        try {
                            contacts = LockedContactList.this.getContactsInList(this.uidList, targetId);
                        } catch (EIMExceptionContainer e) {
                            throw new IllegalArgumentException(e);
                        }
                        contacts.remove(oldEntry.getUid());
                        contacts.add(newEntry.getUid());
                    }
                } finally {
                    // Released before any queueing or local edit, because replaceContactEntry
                    // needs the write lock.
                    LockedContactList.this.readLock.unlock();
                }
                if (LockedContactList.this.supportsListType(this.uidList)) {
                    // UserMoveCustom lets the service take one UserMove event that carries the old
                    // and new group entries; otherwise the move is split into an add and a remove
                    // below.
                    if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.UserMoveCustom)) {
                        UserMove move = new UserMove(this.uidList, contactEntry, oldEntry, newEntry);
                        if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                            LockedContactList.this.actionQueue.onDetailsChanged(move);
                        } else {
                            LockedContactList.this.actionQueue.onDetailsChanged(new UserList(move, contacts));
                        }
                    } else {
                        UserAdd add = new UserAdd(this.uidList, contactEntry, newEntry, null);
                        // The remove carries numGroups + 1, the prior count plus the destination
                        // that the add places the contact in before this remove; for a contact
                        // only in Work moved to Family that is 2.
                        UserRemoveEvent remove = new UserRemoveEvent(this.uidList, contactEntry, oldEntry, numGroups + 1);
                        if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                            // With an exclusive default group, no add is sent for a move into the
                            // default group and no remove for a move out of it; the add or remove
                            // for the other group is still sent.
                            if (ownerInGroup || !newEntry.getUid().isDefault()) {
                                LockedContactList.this.actionQueue.onDetailsChanged(add);
                            }
                            if (ownerInGroup || !oldEntry.getUid().isDefault()) {
                                LockedContactList.this.actionQueue.onDetailsChanged(remove);
                            }
                        } else {
                            // Without single-list support, both events carry the same final group
                            // set, so each tells the service the whole membership after the move.
                            LockedContactList.this.actionQueue.onDetailsChanged(new UserList(add, contacts));
                            LockedContactList.this.actionQueue.onDetailsChanged(new UserList(remove, contacts));
                        }
                    }
                } else {
                    try {
                        // The local path reports the add to the new group and the removal from the
                        // old group to the listener.
                        LockedContactList.this.replaceContactEntry(this.uidList, targetId, oldEntry.getUid(), newEntry.getUid());
                    } catch (EIMExceptionContainer e) {
                        LockedContactList.traceWarnWithException("Cannot request add contact", e);
                        return false;
                    }
                }
                return true;
            } else {
                throw new UnsupportedOperationException("Service does not support moving users");
            }
        }

        /**
         * Adds the contact to dest while it keeps its current groups. It refuses permit and deny
         * lists and the owner, and needs UserCopy and UserInMultipleGroup.
         */
        public boolean copyContact(String targetUid, String dest) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet {
            User targetId = LockedContactList.this.idFactory.createUsername(targetUid);
            if (this.uidList.isPermit() || this.uidList.isDeny()) {
                LockedContactList.traceWarn("Ignoring request to copy contact in permit or deny list");
                return false;
            }
            if (LockedContactList.this.contactStore.isUserConnected(targetId)) {
                throw new IllegalArgumentException("Cannot copy Yourself");
            }
            if (!LockedContactList.this.caps.isSupported(IEIMCaps.Cap.UserCopy)) {
                throw new UnsupportedOperationException("Service does not support adding new users");
            }
            Set contacts = null;
            ContactEntry contactEntry;
            ContactId newEntry;
            LockedContactList.this.readLock.lock();
            try {
                if (LockedContactList.logDetails) {
                    LockedContactList.this.traceInfo(new StringBuffer().append("Request copy User: '").append(targetUid).append('\'').toString());
                }
                if (this.uidList.isPermit() || this.uidList.isDeny()) {
                    throw new IllegalArgumentException(new StringBuffer().append("User cannot be copied in permit/deny list : ").append(targetId).toString());
                }
                if (!LockedContactList.this.caps.isSupported(IEIMCaps.Cap.UserInMultipleGroup)) {
                    throw new IllegalArgumentException(new StringBuffer().append("User cannot be in multiple groups : ").append(targetId).toString());
                }
                try {
                    contactEntry = LockedContactList.this.contactStore.getContactData(targetId);
                } catch (EIMExceptionContainer e) {
                    throw new IllegalArgumentException(e);
                }
                try {
                    newEntry = LockedContactList.this.contactStore.getContactListByName(this.uidList, dest);
                } catch (EIMExceptionContainer e) {
                    throw new IllegalArgumentException(e);
                }
                if (LockedContactList.this.contactStore.hasContactInGroup(this.uidList, targetId, newEntry.getUid())) {
                    LockedContactList.traceWarn(new StringBuffer().append("User ").append(targetId).append(" already exists").toString());
                    return false;
                }
                // With an exclusive default group, a copy is refused if the contact sits in the
                // default group, since copying would leave it there plus elsewhere, and also if
                // dest is the default group.
                if (!LockedContactList.this.requiresUserInGroup(this.uidList) && (LockedContactList.this.contactStore.hasContactInGroup(this.uidList, targetId, LockedContactList.this.idFactory.getDefaultGroupName()) || newEntry.getUid().isDefault())) {
                    LockedContactList.traceWarn(new StringBuffer().append("Can't copy ").append(targetId).append(" from/to default group").toString());
                    return false;
                }
                // The set holds the contact's current groups plus dest; for example, {Friends}
                // copied to Work becomes {Friends, Work}.
                if (LockedContactList.this.supportsListType(this.uidList) && !LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    try {
                        contacts = LockedContactList.this.getContactsInList(this.uidList, targetId);
                    } catch (EIMExceptionContainer e) {
                        throw new IllegalArgumentException(e);
                    }
                    contacts.add(newEntry.getUid());
                }
            } finally {
                LockedContactList.this.readLock.unlock();
            }
            if (LockedContactList.this.supportsListType(this.uidList)) {
                UserAdd add = new UserAdd(this.uidList, contactEntry, newEntry, null);
                if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    LockedContactList.this.actionQueue.onDetailsChanged(add);
                } else {
                    LockedContactList.this.actionQueue.onDetailsChanged(new UserList(add, contacts));
                }
            } else {
                try {
                    // The local add also creates a missing default group and takes the contact out
                    // of the default group when dest is another group.
                    LockedContactList.this.addContactEntry(this.uidList, contactEntry, newEntry.getUid());
                } catch (EIMExceptionContainer e) {
                    LockedContactList.traceWarnWithException("Cannot request add contact", e);
                    return false;
                }
            }
            return true;
        }

        public boolean addContactToList(String targetUid, String group, String label) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet {
            // Delegates with no extra group.
            return addContactToList(targetUid, group, null, label);
        }

        /**
         * The arguments come in the order IManipulatorContact documents: contact, group, an
         * additional group or null, nickname.
         */
        public boolean addContactToList(String targetUid, String group, String listName, String label) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet {
            // Unlike the other operations, adding is allowed on permit and deny lists; there the
            // group arguments are ignored and the default group is used.
            if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.UserAdd)) {
                User targetId = LockedContactList.this.idFactory.createUsername(targetUid);
                if (LockedContactList.this.contactStore.isUserConnected(targetId)) {
                    throw new IllegalArgumentException("Cannot add Yourself");
                }
                Set contacts = null;
                ContactId newEntry = null;
                ContactId extraEntry = null;
                ContactEntry addedEntry = null;
                // The nickname is validated before any lock is taken, so an invalid label fails
                // without touching the store.
                if (label != null) {
                    LockedContactList.this.idFactory.validateString(label, 2);
                }
                LockedContactList.this.readLock.lock();
                try {
                    int numGroups;
                    if (LockedContactList.logDetails) {
                        LockedContactList.this.traceInfo(new StringBuffer().append("Request Add User: '").append(targetUid).append('\'').toString());
                    }
                    // With multiple groups supported, -1 only marks "not counted". Otherwise any
                    // existing group membership throws, because a contact may sit in just one
                    // group; a failed count lookup means the contact is absent and counts as -1.
                    if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.UserInMultipleGroup)) {
                        numGroups = -1;
                    } else {
                        try {
                            numGroups = LockedContactList.this.contactStore.getContactGroupCount(this.uidList, targetId);
                        } catch (EIMExceptionContainer e) {
                            numGroups = -1;
                        }
                        if (numGroups > 0) {
                            throw new IllegalArgumentException(new StringBuffer().append("User already exists : ").append(targetId).toString());
                        }
                    }
                    if (this.uidList.isPermit() || this.uidList.isDeny()) {
                        newEntry = LockedContactList.this.idFactory.createContactId(LockedContactList.this.idFactory.getDefaultGroupName());
                    } else {
                        try {
                            newEntry = LockedContactList.this.contactStore.getContactListByName(this.uidList, group);
                            if (listName != null) {
                                extraEntry = LockedContactList.this.contactStore.getContactListByName(this.uidList, listName);
                            }
                        } catch (EIMExceptionContainer e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                    if (LockedContactList.this.contactStore.hasContactInGroup(this.uidList, targetId, newEntry.getUid())) {
                        LockedContactList.traceWarn(new StringBuffer().append("User ").append(targetId).append(" already exists").toString());
                        return false;
                    }
                    // Adding to an exclusive default group is refused when the contact is already
                    // in some other group. A failed count lookup means it is in none, so the add
                    // goes on.
                    if (!LockedContactList.this.requiresUserInGroup(this.uidList) && newEntry.getUid().isDefault()) {
                        try {
                            if (LockedContactList.this.contactStore.getContactGroupCount(this.uidList, targetId) > 0) {
                                LockedContactList.traceWarn(new StringBuffer().append("User ").append(targetId).append(" already exists in other group(s) and cannot be added to the default exclusive group").toString());
                                return false;
                            }
                        } catch (EIMExceptionContainer e) {
                            // user is in no group yet, so the default group is free to take
                        }
                    }
                    // numGroups is reused as a flag: 0 when the store already knows the contact
                    // and 1 when a new entry is built, with the alias when a label was given.
                    try {
                        addedEntry = LockedContactList.this.contactStore.getContactData(targetId);
                        numGroups = 0;
                    } catch (EIMExceptionContainer e) {
                        numGroups = 1;
                        if (label != null) {
                            addedEntry = LockedContactList.this.idFactory.createContactInGroup(targetId, UserDetails.alias(label));
                        } else {
                            addedEntry = LockedContactList.this.idFactory.createContactEntry(targetId);
                        }
                    }
                    if (LockedContactList.this.supportsListType(this.uidList) && !LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        // A new contact starts from an empty set; a known one starts from its
                        // current groups. The target group and any extra group are then added, so
                        // a new contact added to Work with extra group Family sends {Work,
                        // Family}.
                        if (numGroups != 0) {
                            contacts = new LinkedHashSet();
                        } else {
                            try {
                                contacts = LockedContactList.this.getContactsInList(this.uidList, targetId);
                            } catch (EIMExceptionContainer ec) {
                                throw new IllegalArgumentException(ec);
                            }
                        }
                        contacts.add(newEntry.getUid());
                        if (extraEntry != null) {
                            contacts.add(extraEntry.getUid());
                        }
                    }
                } finally {
                    LockedContactList.this.readLock.unlock();
                }
                if (LockedContactList.this.supportsListType(this.uidList)) {
                    UserAdd add = new UserAdd(this.uidList, addedEntry, newEntry);
                    if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        LockedContactList.this.actionQueue.onDetailsChanged(add);
                        if (extraEntry != null) {
                            // With single-list support the extra group gets its own UserAdd,
                            // queued after the one for the main target group.
                            LockedContactList.this.actionQueue.onDetailsChanged(new UserAdd(this.uidList, addedEntry, extraEntry));
                        }
                    } else {
                        LockedContactList.this.actionQueue.onDetailsChanged(new UserList(add, contacts));
                    }
                } else {
                    try {
                        // The local path adds the contact only to the target group in newEntry.
                        LockedContactList.this.addContactEntry(this.uidList, addedEntry, newEntry.getUid());
                    } catch (EIMExceptionContainer e) {
                        LockedContactList.traceWarnWithException("Cannot request add contact", e);
                        return false;
                    }
                }
                return true;
            } else {
                throw new UnsupportedOperationException("Service does not support adding new users");
            }
        }

        /**
         * Returns false when the contact is not in the named group or is unknown; an unknown group
         * name throws IllegalArgumentException.
         */
        public boolean removeContact(String targetUid, String group) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet {
            if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.UserRemove)) {
                User targetId = LockedContactList.this.idFactory.createUsername(targetUid);
                int numGroups;
                ContactEntry contactEntry;
                Set contacts = null;
                ContactId oldEntry;
                LockedContactList.this.readLock.lock();
                try {
                    if (LockedContactList.logDetails) {
                        LockedContactList.this.traceInfo(new StringBuffer().append("Request Remove User: '").append(targetUid).append('\'').toString());
                    }
                    // Permit and deny lists keep every contact in the default group, so that group
                    // is the one removed from, whatever name was passed.
                    if (this.uidList.isPermit() || this.uidList.isDeny()) {
                        oldEntry = LockedContactList.this.idFactory.createContactId(LockedContactList.this.idFactory.getDefaultGroupName());
                    } else {
                        try {
                            oldEntry = LockedContactList.this.contactStore.getContactListByName(this.uidList, group);
                        } catch (EIMExceptionContainer e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                    if (!LockedContactList.this.contactStore.hasContactInGroup(this.uidList, targetId, oldEntry.getUid())) {
                        LockedContactList.traceWarn(new StringBuffer().append("User ").append(targetId).append(" does not exist").toString());
                        return false;
                    }
                    try {
                        contactEntry = LockedContactList.this.contactStore.getContactData(targetId);
                    } catch (EIMExceptionContainer e) {
                        LockedContactList.traceWarn(new StringBuffer().append("User ").append(targetId).append(" does not exist").toString());
                        return false;
                    }
                    // The count is taken before the removal, so the event reports how many groups
                    // the contact was in, this one included. A failed lookup is logged and counted
                    // as 0.
                    try {
                        numGroups = LockedContactList.this.contactStore.getContactGroupCount(this.uidList, targetId);
                    } catch (Exception e) {
                        LockedContactList.traceErrorWithException("User without group!", e);
                        numGroups = 0;
                    }
                    if (LockedContactList.this.supportsListType(this.uidList) && !LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        try {
                            contacts = LockedContactList.this.getContactsInList(this.uidList, targetId);
                        } catch (EIMExceptionContainer e) {
                            throw new IllegalArgumentException(e);
                        }
                        // Without single-list support, the event carries the groups the contact
                        // keeps; {Work, Family} minus Work leaves {Family}.
                        contacts.remove(oldEntry.getUid());
                    }
                } finally {
                    LockedContactList.this.readLock.unlock();
                }
                if (LockedContactList.this.supportsListType(this.uidList)) {
                    UserRemoveEvent remove = new UserRemoveEvent(this.uidList, contactEntry, oldEntry, numGroups);
                    if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        LockedContactList.this.actionQueue.onDetailsChanged(remove);
                    } else {
                        LockedContactList.this.actionQueue.onDetailsChanged(new UserList(remove, contacts));
                    }
                } else {
                    try {
                        // Locally, moveContactEntry performs the removal from oldEntry's group; it
                        // may also drop the emptied group or put the contact back in the default
                        // group.
                        LockedContactList.this.moveContactEntry(this.uidList, targetId, oldEntry.getUid());
                    } catch (EIMExceptionContainer e) {
                        LockedContactList.traceWarnWithException("Cannot request remove contact", e);
                        return false;
                    }
                }
                return true;
            } else {
                throw new UnsupportedOperationException("Service does not support removing users");
            }
        }

        public int getListType() {
            return this.uidList.getTypeId();
        }

        /**
         * Returns false for permit and deny lists or an existing group name. Otherwise it returns
         * true after queueing or adding; a failed local add is only logged.
         */
        public boolean addGroup(String groupName) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet {
            if (this.uidList.isPermit() || this.uidList.isDeny()) {
                LockedContactList.traceWarn("Ignoring request to add group in permit or deny list");
                return false;
            } else if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.GroupAdd)) {
                Group group = LockedContactList.this.idFactory.createGroupName(groupName);
                ContactId entry = LockedContactList.this.idFactory.createContactId(group);
                LockedContactList.this.readLock.lock();
                try {
                    if (LockedContactList.logDetails) {
                        LockedContactList.this.traceInfo(new StringBuffer().append("Request Add Group: '").append(groupName).append('\'').toString());
                    }
                    if (LockedContactList.this.contactStore.hasGroup(this.uidList, group)) {
                        LockedContactList.traceWarn(new StringBuffer().append("Group ").append(group).append(" already exists").toString());
                        return false;
                    }
                } finally {
                    LockedContactList.this.readLock.unlock();
                }
                // When the service can hold empty groups, the new group is sent to it; otherwise
                // the empty group exists only in the local store until contacts are added.
                if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                    LockedContactList.this.actionQueue.onDetailsChanged(new GroupAddEvent(this.uidList, entry));
                } else {
                    try {
                        LockedContactList.this.addListEntry(this.uidList, entry);
                    } catch (EIMExceptionContainer e) {
                        LockedContactList.traceWarnWithException("Cannot add group", e);
                    }
                }
                return true;
            } else {
                throw new UnsupportedOperationException("Service does not support adding new groups");
            }
        }

        /**
         * Returns false for permit and deny lists, an unknown group name, or a failed lookup of
         * member data.
         */
        public boolean removeGroup(String groupName) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet {
            if (this.uidList.isPermit() || this.uidList.isDeny()) {
                LockedContactList.traceWarn("Ignoring request to remove group from permit or deny list");
                return false;
            } else if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.GroupRemove)) {
                Map contacts1 = null;
                Map<ContactEntry, Integer> contacts2 = null;
                ContactId entry;
                LockedContactList.this.readLock.lock();
                try {
                    if (LockedContactList.logDetails) {
                        LockedContactList.this.traceInfo(new StringBuffer().append("Request Remove Group: '").append(groupName).append('\'').toString());
                    }
                    try {
                        entry = LockedContactList.this.contactStore.getContactListByName(this.uidList, groupName);
                    } catch (EIMExceptionContainer e) {
                        LockedContactList.traceWarn(e.toString());
                        return false;
                    }
                    // Without single-list support, each member is mapped to the groups it keeps
                    // after the removal; a member in {Work, Family} whose group Work is removed
                    // maps to {Family}.
                    if (!LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        try {
                            contacts1 = new HashMap();
                            Enumeration userIds = LockedContactList.this.contactStore.getContactsInGroup(this.uidList, entry.getUid());
                            while (userIds.hasMoreElements()) {
                                User userId = (User) userIds.nextElement();
                                Set<Group> userMap = LockedContactList.this.getContactsInList(this.uidList, userId);
                                userMap.remove(entry.getUid());
                                contacts1.put(userId, userMap);
                            }
                        } catch (EIMExceptionContainer e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    // Unless the main list may drop non-empty groups and the service supports
                    // empty groups, each member's entry is recorded with its current group count.
                    // The members must then be removed one by one.
                    if (!(LockedContactList.this.allowsRemoveNonemptyGroup(this.uidList) && LockedContactList.this.caps.isSupported(IEIMCaps.Cap.GroupEmpty))) {
                        try {
                            Set<User> contacts = ByteUtil.toSet(LockedContactList.this.contactStore.getContactsInGroup(this.uidList, entry.getUid()));
                            contacts2 = new HashMap(contacts.size());
                            for (User contact : contacts) {
                                ContactEntry contactData = LockedContactList.this.contactStore.getContactData(contact);
                                contacts2.put(contactData, LockedContactList.this.contactStore.getContactGroupCount(this.uidList, contact));
                            }
                        } catch (EIMExceptionContainer e) {
                            LockedContactList.traceErrorWithException("Cannot remove group", e);
                            return false;
                        }
                    }
                } finally {
                    LockedContactList.this.readLock.unlock();
                }
                // Same condition as the block above, so contacts2 is filled here. With members and
                // no single-list support, one ResultMapEvent wraps the group removal and the
                // remaining-groups map. With single-list support, one UserRemoveEvent is queued
                // per member, and the group removal follows below if GroupEmpty is supported.
                if (!LockedContactList.this.allowsRemoveNonemptyGroup(this.uidList) || !LockedContactList.this.caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                    if (contacts2.size() > 0) {
                        if (!LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                            LockedContactList.this.actionQueue.onDetailsChanged(new ResultMapEvent(new GroupRemoveEvent(this.uidList, entry), contacts1));
                            return true;
                        }
                        for (Map.Entry<ContactEntry, Integer> entryEntry : contacts2.entrySet()) {
                            ContactEntry contact = entryEntry.getKey();
                            Integer groupCount = entryEntry.getValue();
                            LockedContactList.this.actionQueue.onDetailsChanged(new UserRemoveEvent(this.uidList, contact, entry, groupCount.intValue()));
                        }
                    } else if (!LockedContactList.this.caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                        try {
                            LockedContactList.this.removeGroupEntry(this.uidList, entry.getUid());
                            return true;
                        } catch (EIMExceptionContainer e) {
                            LockedContactList.traceErrorWithException("Cannot remove group", e);
                            return false;
                        }
                    }
                }
                // Reached when the group may be removed as a whole, or after the per-member
                // removals; without GroupEmpty, no group event is sent.
                if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                    GroupRemoveEvent remove = new GroupRemoveEvent(this.uidList, entry);
                    if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        LockedContactList.this.actionQueue.onDetailsChanged(remove);
                    } else {
                        LockedContactList.this.actionQueue.onDetailsChanged(new ResultMapEvent(remove, contacts1));
                    }
                }
                return true;
            } else {
                throw new UnsupportedOperationException("Service does not support removing groups");
            }
        }

        /**
         * The checks run in this order: the new name must not exist, and neither the old nor the
         * new group may be the default group; any failure returns false.
         */
        public boolean renameGroup(String oldGroup, String newGroup) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionNet {
            if (this.uidList.isPermit() || this.uidList.isDeny()) {
                LockedContactList.traceWarn("Ignoring request to rename group in permit or deny list");
                return false;
            } else if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.GroupRename)) {
                ContactId oldEntry;
                ContactId newEntry;
                Map contacts = null;
                boolean groupEmpty = false;
                LockedContactList.this.readLock.lock();
                try {
                    if (LockedContactList.logDetails) {
                        LockedContactList.this.traceInfo(new StringBuffer().append("Request Rename Group: '").append(oldGroup).append("' -> '").append(newGroup).append('\'').toString());
                    }
                    try {
                        oldEntry = LockedContactList.this.contactStore.getContactListByName(this.uidList, oldGroup);
                        Group newId = LockedContactList.this.idFactory.createGroupName(newGroup);
                        if (LockedContactList.this.contactStore.hasGroup(this.uidList, newId)) {
                            LockedContactList.traceWarn(new StringBuffer().append("Group ").append(newId).append(" already exists").toString());
                            return false;
                        } else if (oldEntry.getUid().isDefault()) {
                            LockedContactList.traceWarn("Can't rename default group");
                            return false;
                        } else if (newId.isDefault()) {
                            LockedContactList.traceWarn("Can't rename group to default");
                            return false;
                        } else {
                            newEntry = LockedContactList.this.idFactory.createContactId(newId);
                            // groupEmpty can only become true when the service lacks GroupEmpty; a
                            // group it cannot hold empty exists only locally, so it is renamed in
                            // the store.
                            if (!LockedContactList.this.caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                                try {
                                    groupEmpty = LockedContactList.this.contactStore.getGroupContactCount(this.uidList, oldEntry.getUid()) <= 0;
                                } catch (EIMExceptionContainer ec) {
                                    LockedContactList.traceError(ec);
                                    return false;
                                }
                            }
                            // For a non-empty group without single-list support, each member is
                            // mapped to its groups with the old one swapped for the new; {Work,
                            // Friends} with Work renamed to Office gives {Office, Friends}.
                            if (!(groupEmpty || LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation))) {
                                try {
                                    contacts = new HashMap();
                                    Enumeration userIds = LockedContactList.this.contactStore.getContactsInGroup(this.uidList, oldEntry.getUid());
                                    while (userIds.hasMoreElements()) {
                                        User userId = (User) userIds.nextElement();
                                        Set<Group> userMap = LockedContactList.this.getContactsInList(this.uidList, userId);
                                        userMap.remove(oldEntry.getUid());
                                        userMap.add(newEntry.getUid());
                                        contacts.put(userId, userMap);
                                    }
                                } catch (EIMExceptionContainer e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        }
                    } catch (EIMExceptionContainer e) {
                        LockedContactList.traceWarn(e.toString());
                        return false;
                    }
                } finally {
                    LockedContactList.this.readLock.unlock();
                }
                if (groupEmpty) {
                    try {
                        // The local rename reports an onGroupUpdated that carries the old and new
                        // group.
                        LockedContactList.this.addGroupEntry(this.uidList, oldEntry.getUid(), newEntry);
                        return true;
                    } catch (EIMExceptionContainer e) {
                        LockedContactList.traceErrorWithException("Cannot rename group", e);
                        return false;
                    }
                }
                GroupRenameEvent rename = new GroupRenameEvent(this.uidList, oldEntry, newEntry);
                if (LockedContactList.this.caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    LockedContactList.this.actionQueue.onDetailsChanged(rename);
                } else {
                    LockedContactList.this.actionQueue.onDetailsChanged(new ResultMapEvent(rename, contacts));
                }
                return true;
            } else {
                throw new UnsupportedOperationException("Service does not support renaming groups");
            }
        }
    }

    /**
     * Receives changes made to the local store. A contact in several groups is reported as one
     * ContactImpl per group, and a local rename arrives as onGroupUpdated with an old/new group
     * pair.
     */
    interface ContactListListener {
        void onContactAdded(UidList uidList, ContactImpl contactImpl);

        void onContactRemoved(UidList uidList, ContactImpl contactImpl);

        void onContactUpdated(UidList uidList, ContactImpl contactImpl);

        void onGroupAdded(UidList uidList, IGroup iGroup);

        void onGroupUpdated(UidList uidList, IGroup iGroup);

        void onGroupRemoved(UidList uidList, IGroup iGroup);
    }

    /**
     * The caps are checked before the store and locks are created. A RemoveNonemptyGroup cap on
     * the main list without GroupEmpty throws IllegalArgumentException, because the two conflict.
     */
    LockedContactList(int ownerId, User owner, IdFactory idFactory, ChangeListener actionQueue, PictureService pictureCache, UserStatusHandler userStatusHandler, ContactListListener listener, IEIMCaps caps) {
        this.ownerId = ownerId;
        this.idFactory = idFactory;
        this.actionQueue = actionQueue;
        this.pictureCache = pictureCache;
        this.listener = listener;
        this.statusHandler = userStatusHandler;
        this.caps = caps;
        // This relies on this.caps being assigned on the line above, since
        // allowsRemoveNonemptyGroup reads it.
        if (caps.isSupported(IEIMCaps.Cap.GroupEmpty) || !allowsRemoveNonemptyGroup(UidList.MAIN)) {
            this.contactStore = new ContactList(idFactory);
            this.contactStore.setUser(owner);
            ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
            this.readLock = lock.readLock();
            this.writeLock = lock.writeLock();
            return;
        }
        throw new IllegalArgumentException(new StringBuffer().append("Mutually exclusive supporting caps: ").append(caps).toString());
    }

    /**
     * The main list is always supported; deny and permit lists are supported per their caps, and
     * any other UidList throws. True sends manipulator changes to actionQueue, false makes them
     * local edits.
     */
    private boolean supportsListType(UidList uidList) {
        if (null == uidList) {
            throw new NullPointerException("uidList");
        } else if (uidList == UidList.MAIN) {
            return true;
        } else {
            if (uidList == UidList.DENY) {
                return this.caps.isSupported(IEIMCaps.Cap.DenyList);
            }
            if (uidList == UidList.PERMIT) {
                return this.caps.isSupported(IEIMCaps.Cap.PermitList);
            }
            throw new IllegalArgumentException("uidList");
        }
    }

    /**
     * Only the main list with UserAlwaysInGroup returns true. False makes the default group
     * exclusive for that list.
     */
    private boolean requiresUserInGroup(UidList uidList) {
        if (null == uidList) {
            throw new NullPointerException("uidList");
        } else if (uidList == UidList.MAIN && this.caps.isSupported(IEIMCaps.Cap.UserAlwaysInGroup)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the main list can allow removing a group that still has members.
     */
    private boolean allowsRemoveNonemptyGroup(UidList uidList) {
        if (null == uidList) {
            throw new NullPointerException("uidList");
        } else if (uidList == UidList.MAIN && this.caps.isSupported(IEIMCaps.Cap.RemoveNonemptyGroup)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Under the write lock, so readers never see a half-reset store.
     */
    public void reset() {
        this.writeLock.lock();
        try {
            this.contactStore.reset();
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Creates the default group only where it is missing: in the main list only when contacts need
     * not be in a group, and always in permit and deny, which keep their contacts there. The first
     * failure skips the remaining lists and is logged. The listener calls from addListEntry run
     * while this write lock is still held.
     */
    void addDefaultGroups() {
        Group groupId = this.idFactory.getDefaultGroupName();
        this.writeLock.lock();
        try {
            if (!this.caps.isSupported(IEIMCaps.Cap.UserAlwaysInGroup) && !this.contactStore.hasGroup(UidList.MAIN, groupId)) {
                addListEntry(UidList.MAIN, this.idFactory.createContactId(groupId));
            }
            if (!this.contactStore.hasGroup(UidList.PERMIT, groupId)) {
                addListEntry(UidList.PERMIT, this.idFactory.createContactId(groupId));
            }
            if (!this.contactStore.hasGroup(UidList.DENY, groupId)) {
                addListEntry(UidList.DENY, this.idFactory.createContactId(groupId));
            }
        } catch (EIMExceptionContainer e) {
            traceWarnWithException("Cannot add default group", e);
        } finally {
            this.writeLock.unlock();
        }
    }

    User getSelfUid() {
        return this.contactStore.getUser();
    }

    /**
     * The manipulators use this same store check to refuse acting on the owner.
     */
    boolean isSelf(User uid) {
        return this.contactStore.isUserConnected(uid);
    }

    String getOwnerName() {
        this.readLock.lock();
        try {
            String userName = this.contactStore.getUserName();
            return userName;
        } finally {
            this.readLock.unlock();
        }
    }

    UserDetails getSnapshot() {
        this.readLock.lock();
        try {
            UserDetails details = this.contactStore.getTransport();
            return details;
        } finally {
            this.readLock.unlock();
        }
    }

    PresenceStatus getSettings() {
        this.readLock.lock();
        try {
            PresenceStatus connectionData = this.contactStore.getConnectionData();
            return connectionData;
        } finally {
            this.readLock.unlock();
        }
    }

    void setState(EIMState state) {
        this.writeLock.lock();
        try {
            this.contactStore.setState(state);
        } finally {
            this.writeLock.unlock();
        }
    }

    void setSettings(PresenceStatus connSettings) {
        this.writeLock.lock();
        try {
            this.contactStore.setConnectionData(connSettings);
        } finally {
            this.writeLock.unlock();
        }
    }

    public void setSnapshot(UserDetails details, int transport) {
        this.writeLock.lock();
        try {
            this.contactStore.setTransport(details, transport);
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Runs the store's connect step under the write lock; isLoaded reads the matching isConnected
     * state.
     */
    public void clearPending() {
        this.writeLock.lock();
        try {
            this.contactStore.connect();
        } finally {
            this.writeLock.unlock();
        }
    }

    public boolean isLoaded() {
        this.readLock.lock();
        try {
            boolean isConnected = this.contactStore.isConnected();
            return isConnected;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Returns a new LinkedHashSet copy of the contact's groups, so callers such as the
     * manipulators can add and remove entries without changing the store. The read lock is
     * reentrant, so callers already holding it may call this.
     */
    protected Set getContactsInList(UidList uidList, User uid) throws EIMExceptionContainer {
        this.readLock.lock();
        try {
            Set linkedHashSet = new LinkedHashSet(this.contactStore.getGroupsForContact(uidList, uid));
            return linkedHashSet;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Group names of the list, copied into a new set in the store's order.
     */
    protected Set getUidsInList(UidList uidList) throws EIMExceptionContainer {
        this.readLock.lock();
        try {
            Set linkedHashSet = new LinkedHashSet(this.contactStore.getGroupNames(uidList));
            return linkedHashSet;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Contacts of the list, copied into a new set.
     */
    protected Set getEntriesInList(UidList uidList) throws EIMExceptionContainer {
        this.readLock.lock();
        try {
            Set linkedHashSet = new LinkedHashSet(this.contactStore.getContacts(uidList));
            return linkedHashSet;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Uses the first group in the store's iteration order and throws EIMExceptionContainer when
     * the contact is in no group of this list. The ContactImpl is built after the lock is
     * released.
     */
    ContactImpl getContactForUid(UidList uidList, User uid) throws EIMExceptionContainer {
        Set groups;
        ContactEntry contact;
        Group matchingGroup;
        this.readLock.lock();
        try {
            groups = this.contactStore.getGroupsForContact(uidList, uid);
            if (groups.isEmpty()) {
                throw new EIMExceptionContainer(1, uid);
            }
            contact = this.contactStore.getContactData(uid);
            matchingGroup = (Group) groups.iterator().next();
        } finally {
            this.readLock.unlock();
        }
        return createContactEntry(uidList, contact, matchingGroup);
    }

    /**
     * Binds the contact to this owner, the list's type id, one group, and the shared picture and
     * status services.
     */
    private ContactImpl createContactEntry(UidList uidList, ContactEntry contact, Group matchingGroup) {
        return ContactListImpl.newContact(this.ownerId, uidList.getTypeId(), contact, matchingGroup, this.pictureCache, this.statusHandler);
    }

    private GroupRename createGroupEntry(Group group) {
        return ContactListImpl.newGroupRef(group);
    }

    private GroupRename createGroupEntryPair(Group oldGroup, Group newGroup) {
        return ContactListImpl.newSubgroupRef(oldGroup, newGroup);
    }

    /**
     * Each call returns a fresh manipulator bound to uidList; the manipulators keep no state of
     * their own beyond that list.
     */
    IManipulatorContact createManipulator(UidList uidList) {
        return new ContactListManipulator(uidList);
    }

    boolean hasContact(User uid) {
        this.readLock.lock();
        try {
            boolean isContactOnline = this.contactStore.isContactOnline(uid);
            return isContactOnline;
        } finally {
            this.readLock.unlock();
        }
    }

    boolean hasContactInList(UidList uidList, User uid) {
        this.readLock.lock();
        try {
            boolean hasContact = this.contactStore.hasContact(uidList, uid);
            return hasContact;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Returns a clone, so the caller can change it without changing the store's entry. An unknown
     * uid is logged and yields null.
     */
    ContactEntry getContact(User uid) {
        this.readLock.lock();
        try {
            ContactEntry contactData = this.contactStore.getContactData(uid).clone();
            return contactData;
        } catch (EIMExceptionContainer ec) {
            traceError(ec);
            return null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Returns the stored entry's details; an unknown uid is logged and yields null.
     */
    UserDetails getContactCopy(User uid) {
        this.readLock.lock();
        try {
            UserDetails details = this.contactStore.getContactData(uid).getDetails();
            return details;
        } catch (EIMExceptionContainer ec) {
            traceError(ec);
            return null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * The list's properties, property map and picture source are read together under one read
     * lock, then wrapped along with the default-group rule for this list.
     */
    IContactList getContactList(UidList uidList) {
        Map groupFlags;
        Map groupPerms;
        Relation groupPictures;
        this.readLock.lock();
        try {
            groupFlags = this.contactStore.getProperties(uidList);
            groupPerms = this.contactStore.getPropertyMap(uidList);
            groupPictures = this.contactStore.getPictureSource(uidList);
        } finally {
            this.readLock.unlock();
        }
        return new ContactListImpl(this.ownerId, uidList, groupFlags, groupPerms, groupPictures, requiresUserInGroup(uidList), this.pictureCache, this.statusHandler, this.idFactory);
    }

    /**
     * If an exclusive default group is the target and does not exist yet, it is created first; its
     * onGroupAdded is held back and sent before the contact event.
     */
    void addContactEntry(UidList uidList, ContactEntry contact, Group group) throws EIMExceptionContainer {
        boolean addingDefault = false;
        boolean noDefault2Exclusive = false;
        this.writeLock.lock();
        try {
            if (!requiresUserInGroup(uidList) && group.isDefault() && !this.contactStore.hasGroup(uidList, group)) {
                addListEntryNotify(uidList, this.idFactory.createContactId(group), false);
                addingDefault = true;
            }
            User uid = contact.getUid();
            // For a contact already in the list, adding to a non-default group takes it out of an
            // exclusive default group through moveContactEntry. For example, a contact in the
            // default group added to Work ends up only in Work.
            if (this.contactStore.hasContact(uidList, uid)) {
                this.contactStore.moveContact(uidList, uid, group);
                if (!requiresUserInGroup(uidList) && !group.isDefault() && this.contactStore.hasContactInGroup(uidList, uid, this.idFactory.getDefaultGroupName())) {
                    noDefault2Exclusive = true;
                    moveContactEntry(uidList, uid, this.idFactory.getDefaultGroupName());
                }
                // The entry is read again after the store change, so the listener gets the stored
                // data and not the caller's copy.
                contact = this.contactStore.getContactData(uid);
            } else {
                this.contactStore.addContact(uidList, contact, group);
            }
        } finally {
            this.writeLock.unlock();
        }
        if (this.listener != null) {
            if (addingDefault) {
                this.listener.onGroupAdded(uidList, createGroupEntry(group));
            }
            this.listener.onContactAdded(uidList, createContactEntry(uidList, contact, group));
            if (noDefault2Exclusive) {
                this.listener.onContactRemoved(uidList, createContactEntry(uidList, contact, this.idFactory.getDefaultGroupName()));
            }
        }
    }

    /**
     * Removes uid from group, as the onContactRemoved event below reports. It reads the contact
     * first, because the event needs it after the change.
     */
    void moveContactEntry(UidList uidList, User uid, Group group) throws EIMExceptionContainer {
        boolean addingDefault = false;
        boolean deletedGroup = false;
        ContactEntry contact;
        this.writeLock.lock();
        try {
            contact = this.contactStore.getContactData(uid);
            this.contactStore.copyContact(uidList, uid, group);
            // Without GroupEmpty, a group left with no contacts is removed too. An
            // IllegalArgumentException from the store leaves the group in place, and no group
            // event is sent.
            if (!this.caps.isSupported(IEIMCaps.Cap.GroupEmpty) && this.contactStore.getGroupContactCount(uidList, group) <= 0) {
                try {
                    this.contactStore.removeGroup(uidList, group);
                    deletedGroup = true;
                } catch (IllegalArgumentException e) {
                    // group could not be removed; keep it
                }
            }
            // With an exclusive default group and UserComplexRemove, a contact left in no group is
            // put back into the default group. For example, one only in Work that is removed from
            // Work lands in the default group. A failed count lookup counts as 0. addContactEntry
            // with the default group never calls back into this method, so the nesting stops
            // there.
            if (!requiresUserInGroup(uidList) && this.caps.isSupported(IEIMCaps.Cap.UserComplexRemove) && !group.isDefault() && !this.contactStore.hasContactInGroup(uidList, uid, this.idFactory.getDefaultGroupName())) {
                int groupCount;
                try {
                    groupCount = this.contactStore.getContactGroupCount(uidList, uid);
                } catch (Exception e) {
                    groupCount = 0;
                }
                if (groupCount <= 0) {
                    addContactEntry(uidList, contact, this.idFactory.getDefaultGroupName());
                    addingDefault = true;
                }
            }
        } finally {
            this.writeLock.unlock();
        }
        if (this.listener != null) {
            this.listener.onContactRemoved(uidList, createContactEntry(uidList, contact, group));
            if (addingDefault) {
                this.listener.onContactAdded(uidList, createContactEntry(uidList, contact, this.idFactory.getDefaultGroupName()));
            }
            if (deletedGroup) {
                this.listener.onGroupRemoved(uidList, createGroupEntry(group));
            }
        }
    }

    /**
     * Adds the contact to newGroup first and then removes it from oldGroup, as the listener events
     * below report in the same order. An exclusive default group is created first if it is the
     * target and missing.
     */
    void replaceContactEntry(UidList uidList, User uid, Group oldGroup, Group newGroup) throws EIMExceptionContainer {
        boolean addingDefault = false;
        boolean deletedGroup = false;
        ContactEntry contact;
        this.writeLock.lock();
        try {
            contact = this.contactStore.getContactData(uid);
            if (!requiresUserInGroup(uidList) && newGroup.isDefault() && !this.contactStore.hasGroup(uidList, newGroup)) {
                addListEntryNotify(uidList, this.idFactory.createContactId(newGroup), false);
                addingDefault = true;
            }
            this.contactStore.moveContact(uidList, uid, newGroup);
            this.contactStore.copyContact(uidList, uid, oldGroup);
            // As in moveContactEntry, an old group left empty is dropped when the service cannot
            // hold empty groups.
            if (!this.caps.isSupported(IEIMCaps.Cap.GroupEmpty) && this.contactStore.getGroupContactCount(uidList, oldGroup) <= 0) {
                try {
                    this.contactStore.removeGroup(uidList, oldGroup);
                    deletedGroup = true;
                } catch (IllegalArgumentException e) {
                    // group could not be removed; keep it
                }
            }
        } finally {
            this.writeLock.unlock();
        }
        if (this.listener != null) {
            if (addingDefault) {
                this.listener.onGroupAdded(uidList, createGroupEntry(newGroup));
            }
            this.listener.onContactAdded(uidList, createContactEntry(uidList, contact, newGroup));
            this.listener.onContactRemoved(uidList, createContactEntry(uidList, contact, oldGroup));
            if (deletedGroup) {
                this.listener.onGroupRemoved(uidList, createGroupEntry(oldGroup));
            }
        }
    }

    /**
     * Removes the contact from the store entirely; returns false when the store reports an error.
     * No listener call is made.
     */
    boolean removeContact(User uid) {
        this.writeLock.lock();
        try {
            this.contactStore.removeContact(uid);
            return true;
        } catch (EIMExceptionContainer e) {
            return false;
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * The listener hears of it only when the store reports a change, with one onContactUpdated per
     * main-list group of the contact.
     */
    void setContactData(User uid, PresenceStatus connSettings) throws EIMExceptionContainer {
        boolean update = false;
        ContactEntry updatedContact;
        Set<Group> groups;
        this.writeLock.lock();
        try {
            update = this.contactStore.setContactData(uid, connSettings);
            groups = this.contactStore.getGroupsForContact(UidList.MAIN, uid);
            updatedContact = this.contactStore.getContactData(uid);
        } finally {
            this.writeLock.unlock();
        }
        if (this.listener != null && update) {
            for (Group group : groups) {
                this.listener.onContactUpdated(UidList.MAIN, createContactEntry(UidList.MAIN, updatedContact, group));
            }
        }
    }

    /**
     * The store is updated under the write lock. Then each of the three lists is read under its
     * own short read lock, and each group the contact is in gets an onContactUpdated.
     */
    void updateContactSnapshot(User uid, UserDetails transport, int flag) throws EIMExceptionContainer {
        this.writeLock.lock();
        try {
            this.contactStore.setContactTransport(uid, transport, flag);
        } finally {
            this.writeLock.unlock();
        }
        UidList[] uidLists = new UidList[]{UidList.MAIN, UidList.PERMIT, UidList.DENY};
        for (int i = 0; i < uidLists.length; i++) {
            UidList uidList = uidLists[i];
            Set<Group> groups;
            ContactEntry contact;
            this.readLock.lock();
            try {
                groups = this.contactStore.getGroupsForContact(uidList, uid);
                contact = this.contactStore.getContactData(uid);
            } finally {
                this.readLock.unlock();
            }
            if (this.listener != null) {
                for (Group group : groups) {
                    this.listener.onContactUpdated(uidList, createContactEntry(uidList, contact, group));
                }
            }
        }
    }

    /**
     * Sends the current entry to the listener once per main-list group without changing the store.
     */
    void notifyContactChanged(User uid) throws EIMExceptionContainer {
        Set<Group> groups;
        ContactEntry contact;
        this.writeLock.lock();
        try {
            groups = this.contactStore.getGroupsForContact(UidList.MAIN, uid);
            contact = this.contactStore.getContactData(uid);
        } finally {
            this.writeLock.unlock();
        }
        if (this.listener != null) {
            for (Group group : groups) {
                this.listener.onContactUpdated(UidList.MAIN, createContactEntry(UidList.MAIN, contact, group));
            }
        }
    }

    /**
     * Entries of all main-list contacts are collected under the lock; any that cannot be read are
     * logged and skipped. Only online contacts get a UserChecksumList, which is queued after the
     * lock is released.
     */
    void sendChecksumRequests(EIMChecksum checksum) throws EIMExceptionNet {
        Set<ContactEntry> datas;
        this.writeLock.lock();
        try {
            Set contacts = this.contactStore.getContacts(UidList.MAIN);
            datas = new HashSet(contacts.size());
            Iterator it = contacts.iterator();
            while (it.hasNext()) {
                User contact = (User) it.next();
                try {
                    datas.add(this.contactStore.getContactData(contact));
                } catch (EIMExceptionContainer e) {
                    traceError(e);
                }
            }
        } finally {
            this.writeLock.unlock();
        }
        for (ContactEntry contactEntry : datas) {
            if (contactEntry.getStates().isOnline()) {
                this.actionQueue.onDetailsChanged(new UserChecksumList(contactEntry, checksum));
            }
        }
    }

    void addListEntry(UidList uidList, ContactId entry) throws EIMExceptionContainer {
        addListEntryNotify(uidList, entry, true);
    }

    /**
     * notify is false only when called from addContactEntry and replaceContactEntry, which send
     * onGroupAdded themselves, ordered before their contact events.
     */
    void addListEntryNotify(UidList uidList, ContactId entry, boolean notify) throws EIMExceptionContainer {
        this.writeLock.lock();
        try {
            this.contactStore.setContactList(uidList, entry);
        } finally {
            this.writeLock.unlock();
        }
        if (this.listener != null && notify) {
            this.listener.onGroupAdded(uidList, createGroupEntry(entry.getUid()));
        }
    }

    /**
     * Local group removal; the listener is told after the write lock is released.
     */
    void removeGroupEntry(UidList uidList, Group group) throws EIMExceptionContainer {
        this.writeLock.lock();
        try {
            this.contactStore.removeGroup(uidList, group);
        } finally {
            this.writeLock.unlock();
        }
        if (this.listener != null) {
            this.listener.onGroupRemoved(uidList, createGroupEntry(group));
        }
    }

    /**
     * Local rename: the store moves oldId's contents to newId, and the listener gets the old and
     * new group as one update.
     */
    void addGroupEntry(UidList uidList, Group oldId, ContactId newId) throws EIMExceptionContainer {
        this.writeLock.lock();
        try {
            this.contactStore.setGroupContacts(uidList, oldId, newId);
        } finally {
            this.writeLock.unlock();
        }
        if (this.listener != null) {
            this.listener.onGroupUpdated(uidList, createGroupEntryPair(oldId, newId.getUid()));
        }
    }

    private void traceInfo(String tag) {
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.CONTACT_LIST, tag);
    }

    /**
     * The trace helpers are static except traceInfo; all log under the contact-list location.
     */
    private static void traceWarn(String tag) {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CONTACT_LIST, tag);
    }

    private static void traceWarnWithException(String tag, Exception e) {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CONTACT_LIST, tag, e);
    }

    private static void traceError(Exception e) {
        EIMLogger.getLogger().traceErr(EIMLogger.Loc.CONTACT_LIST, e);
    }

    private static void traceErrorWithException(String tag, Exception e) {
        EIMLogger.getLogger().traceErr(EIMLogger.Loc.CONTACT_LIST, tag, e);
    }
}

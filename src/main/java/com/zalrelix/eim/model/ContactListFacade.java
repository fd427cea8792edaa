/*
 * Routes contact list, status and picture events into a LockedContactList and a PictureManager,
 * both built in the constructor, and answers contact and group queries by delegating to the list.
 * Network events arrive through handleEvent, handleContactListEvent, handleContactGroupEvent and
 * the two picture handlers, and EIMExceptionContainer failures from the list are logged through
 * logError and swallowed. The permit mode is the only state held here, and it is guarded by lock.
 * setPermitMode only asks the dispatcher for a change, and the stored value moves only when a
 * PermitModeEvent later comes back through handleEvent.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.event.GroupAdded;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenamedEvent;
import com.zalrelix.eim.model.event.ListEvent;
import com.zalrelix.eim.model.event.PictureSet;
import com.zalrelix.eim.model.event.PermitMode;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.model.event.UserMoved;
import com.zalrelix.eim.model.event.UserOperation;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.PictureCallback;
import com.zalrelix.eim.model.picture.PictureManager;
import com.zalrelix.eim.util.EIMChecksum;

import java.util.Set;

import javax.swing.Icon;

/**
 * Thin layer in front of LockedContactList and PictureManager. It also acts as the
 * PictureCallback, so picture changes for other users refresh their contact entries.
 */
final class ContactListFacade implements PictureCallback, ContactStore {
    /**
     * Read once at class load; when true, logError traces the whole exception instead of only its
     * message.
     */
    private static final boolean logDetails = EIMLogger.getLogger().getTag("LogCLDetails", false);
    /**
     * Gates the trace of requested permit mode changes in setPermitMode; unsupported modes are
     * traced regardless.
     */
    private static final boolean logPermitChanges = EIMClientImpl.logEventsEnabled;

    private final ChangeListener dispatcher;
    private final PictureManager pictureManager;
    private final LockedContactList contactListManager;
    final IEIMCaps caps;

    /**
     * Local copy of the permit mode, starting at 1; written only by onPermitModeChanged and read
     * or compared under lock.
     */
    private int permitMode = 1;
    /**
     * Guards permitMode only; calls into contactListManager are made outside it.
     */
    private final Object lock = new Object();

    /**
     * pictureManager is created first because the list constructor receives it, and this facade is
     * handed to PictureManager as its PictureCallback.
     */
    ContactListFacade(int clientVersion, User user, IdFactory factory, ChangeListener dispatcher, PictureUpdater pictureUpdater, UserStatusHandler pictureContactHandler, LockedContactList.ContactListListener contactListListener, IEIMCaps caps) {
        this.dispatcher = dispatcher;
        pictureManager = new PictureManager(user, pictureUpdater, caps, this);
        contactListManager = new LockedContactList(clientVersion, user, factory, dispatcher, pictureManager, pictureContactHandler, contactListListener, caps);
        this.caps = caps;
    }

    /**
     * Resets only the list; the facade's permitMode is not touched, so it keeps its last value.
     */
    final void clearLists() {
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.CONTACT_LIST, "Clearing lists...");
        contactListManager.reset();
    }

    final void addDefaultGroups() {
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.CONTACT_LIST, "Adding default groups...");
        contactListManager.addDefaultGroups();
    }

    PictureManager getPictureManager() {
        return pictureManager;
    }

    /**
     * Returns the last mode confirmed by a PermitModeEvent, not one merely requested through
     * setPermitMode.
     */
    int getPermitMode() {
        synchronized (lock) {
            return permitMode;
        }
    }

    IManipulatorContact getManipulatorContact(UidList list) {
        return contactListManager.createManipulator(list);
    }

    IContactList getContactList(UidList list) {
        return contactListManager.getContactList(list);
    }

    public boolean hasContact(final User contact) {
        return contactListManager.hasContact(contact);
    }

    /**
     * The list method takes the list first, so the arguments are passed in swapped order.
     */
    public boolean hasContactOfType(final User user, final UidList list) throws NullPointerException {
        return contactListManager.hasContactInList(list, user);
    }

    public ContactEntry getEntry(final User user) {
        return contactListManager.getContact(user);
    }

    public UserDetails getContactSettings(final User user) {
        return contactListManager.getContactCopy(user);
    }

    public boolean isSelf(final User user) {
        return contactListManager.isSelf(user);
    }

    public User getOwnContact() {
        return contactListManager.getSelfUid();
    }

    public String getNickname() {
        return contactListManager.getOwnerName();
    }

    public UserDetails getSettings() {
        return contactListManager.getSnapshot();
    }

    public PresenceStatus getContactListInfo() {
        return contactListManager.getSettings();
    }

    public void setState(final EIMState state) {
        contactListManager.setState(state);
    }

    public void setPresence(final PresenceStatus status) {
        contactListManager.setSettings(status);
    }

    public void updateGroup(final UserDetails group, int action) {
        contactListManager.setSnapshot(group, action);
    }

    public void reset() {
        contactListManager.clearPending();
    }

    public boolean isConnected() {
        return contactListManager.isLoaded();
    }

    /**
     * Returns null, not an empty set, when the contact is not in the main list or the lookup
     * fails, so callers must check for null.
     */
    public Set getGroupsOf(final User contact) {
        // First verify the contact exists
        if (false == hasContactOfType(contact, UidList.MAIN))
            return null;

        // Reached only for a contact already in MAIN; the lookup can still throw
        // EIMExceptionContainer, which becomes null just like the missing-contact case.
        try {
            return contactListManager.getContactsInList(UidList.MAIN, contact);
        } catch (EIMExceptionContainer e) {
            return null;
        }
    }

    /**
     * Returns the uids of the MAIN list, or null when the list throws EIMExceptionContainer, so
     * callers must check for null.
     */
    public Set getAllGroups() {
        try {
            return contactListManager.getUidsInList(UidList.MAIN);
        } catch (EIMExceptionContainer e) {
            return null;
        }
    }

    /**
     * Null on EIMExceptionContainer, as with getAllGroups.
     */
    public Set getContactsOfType(UidList list) {
        try {
            return contactListManager.getEntriesInList(list);
        } catch (EIMExceptionContainer e) {
            return null;
        }
    }

    /**
     * Returns the entry only when the requestor is in the given list, else null; the membership
     * check and the lookup are two separate calls on the list.
     */
    ContactEntry getAuthorizedContact(final User requestor, final UidList list) {
        if (contactListManager.hasContactInList(list, requestor))
            return contactListManager.getContact(requestor);
        return null;
    }

    /**
     * Unlike getAuthorizedContact, this lets EIMExceptionContainer reach the caller instead of
     * returning null.
     */
    ContactImpl getContactInfo(final User requestor, final UidList list) throws EIMExceptionContainer {
        return contactListManager.getContactForUid(list, requestor);
    }

    /**
     * Returns false without a request when the mode equals the stored one or the caps reject it.
     * Otherwise it asks the dispatcher and returns true, leaving permitMode unchanged until the
     * matching PermitModeEvent arrives. Example: stored 1, supported request 2 sends
     * PermitMode(2), and getPermitMode still returns 1 afterwards.
     */
    boolean setPermitMode(int newPermitMode) throws EIMExceptionNet, IllegalArgumentException, IllegalStateException {
        synchronized (lock) {
            // The lock covers only this comparison, so the stored mode can change between it and
            // the request below.
            if (permitMode == newPermitMode)
                return false;
        }
        if (caps.isSupportedPermitMode(newPermitMode)) {
            if (logPermitChanges) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.GLOBAL, "Request change permit mode to: " + PermitMode.permitModeName(newPermitMode));
            }
            dispatcher.onDetailsChanged(new PermitMode(newPermitMode));
            return true;
        } else {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.GLOBAL, "Service does not support permit mode: " + newPermitMode);
            return false;
        }
    }

    void removeContact(final User contact) {
        contactListManager.removeContact(contact);
    }

    /**
     * Pushes a contact's new PresenceStatus into the list; on failure the event is only logged and
     * dropped.
     */
    void handleContactListEvent(final UserStatus event) {
        final User contact = event.getUser();
        final PresenceStatus status = event.getStatus();
        try {
            contactListManager.setContactData(contact, status);
        } catch (EIMExceptionContainer e) {
            logError(e);
        }
    }

    /**
     * Passes user, details and operation code to the list unchanged; the meaning of the operation
     * number is decided there.
     */
    void handleContactGroupEvent(final UserOperation event) {
        final User user = event.getUser();
        final UserDetails details = event.getDetails();
        final int operation = event.getOperation();

        try {
            contactListManager.updateContactSnapshot(user, details, operation);
        } catch (EIMExceptionContainer e) {
            logError(e);
        }
    }

    /**
     * Only the own picture triggers checksum requests, and only when the caps lack
     * PictureUpdateAutoNotify; pictures of other users never reach updatePicture.
     */
    private void updatePictureIfNeeded(final boolean isSelf, final EIMChecksum checksum) {
        if (isSelf) {
            if (false == caps.isSupported(IEIMCaps.Cap.PictureUpdateAutoNotify)) {
                updatePicture(checksum);
            }
        }
    }

    /**
     * Returns true when the own picture changed.
     */
    boolean handlePictureEvent(final PictureSet event) {
        // pictureManager handles the event first, and the own-picture follow-up below runs whether
        // or not it reported a change.
        final boolean changed = pictureManager.handlePicture(event);
        updatePictureIfNeeded(event.isOwner(), event.getPicture().getChecksum());
        // Counts as own when the event is flagged as owner or its user is the own uid, so a change
        // for any other user yields false.
        return changed && (event.isOwner() || contactListManager.isSelf(event.getUser()));
    }

    /**
     * Returns true when the checksum of the own picture changed.
     */
    boolean handleContactPictureEvent(final UserChecksum event) {
        final boolean changed = pictureManager.onChecksumNotification(event);
        // An event without a user is treated as the own checksum, both for the follow-up request
        // and for the result.
        updatePictureIfNeeded(event.hasNoUser(), event.getChecksum());
        return changed && (event.hasNoUser() || contactListManager.isSelf(event.getUser()));
    }

    /**
     * Tests each ListEvent subtype in turn and hands it to its private handler. Any other subtype
     * throws IllegalArgumentException, unlike list failures, which are only logged.
     */
    void handleEvent(final ListEvent event) {
        if (event instanceof PermitModeEvent)
            onPermitModeChanged((PermitModeEvent) event);
        else if (event instanceof GroupAdded)
            handleGroupAdded((GroupAdded) event);
        else if (event instanceof GroupRemovedEvent)
            handleGroupRemoved((GroupRemovedEvent) event);
        else if (event instanceof GroupRenamedEvent)
            handleGroupRenamed((GroupRenamedEvent) event);
        else if (event instanceof UserAdded)
            handleContactAdded((UserAdded) event);
        else if (event instanceof UserRemovedEvent)
            handleContactRemoved((UserRemovedEvent) event);
        else if (event instanceof UserMoved)
            handleContactMoved((UserMoved) event);
        else
            throw new IllegalArgumentException("Invalid ContactList event");
    }

    //------------------------------------------------------------------
    // Implement PictureCallback
    //------------------------------------------------------------------

    public void setPictureChecksum(User user, EIMChecksum checksum) {
        // Own picture changes are skipped here, and only other users' entries are refreshed.
        if (false == contactListManager.isSelf(user)) {
            refreshContact(user);
        }
    }


    /**
     * Same rule as setPictureChecksum; the icon argument is not stored here and only triggers the
     * entry refresh.
     */
    public void setPictureIcon(final User user, final Icon picture) {
        if (false == contactListManager.isSelf(user)) {
            refreshContact(user);
        }
    }

    /**
     * Updates the contact list entry of the given contact after its picture changed.
     */
    private void refreshContact(final User uid) {
        try {
            contactListManager.notifyContactChanged(uid);
        } catch (EIMExceptionContainer e) {
            logError(e);
        }
    }

    /**
     * The only writer of permitMode; a mode requested through setPermitMode takes effect here,
     * with the value carried by the event.
     */
    private void onPermitModeChanged(final PermitModeEvent event) {
        synchronized (lock) {
            permitMode = event.getPermitMode();
        }
    }

    /**
     * Each group and contact handler below passes the event's list and names to one list method,
     * and logs an EIMExceptionContainer instead of rethrowing, so one bad event does not stop
     * later ones.
     */
    private void handleGroupAdded(final GroupAdded event) {
        try {
            contactListManager.addListEntry(event.getList(), event.getGroup());
        } catch (EIMExceptionContainer e) {
            logError(e);
        }
    }

    private void handleGroupRemoved(final GroupRemovedEvent event) {
        try {
            contactListManager.removeGroupEntry(event.getList(), event.getGroup());
        } catch (EIMExceptionContainer e) {
            logError(e);
        }
    }

    /**
     * Passes the old and the new group name together in one call.
     */
    private void handleGroupRenamed(final GroupRenamedEvent event) {
        try {
            contactListManager.addGroupEntry(event.getList(), event.getGroupOld(), event.getGroupNew());
        } catch (EIMExceptionContainer e) {
            logError(e);
        }
    }

    private void handleContactAdded(final UserAdded event) {
        try {
            contactListManager.addContactEntry(event.getList(), event.getUser(), event.getGroup());
        } catch (EIMExceptionContainer e) {
            logError(e);
        }
    }

    private void handleContactRemoved(final UserRemovedEvent event) {
        try {
            contactListManager.moveContactEntry(event.getList(), event.getUser(), event.getGroup());
        } catch (EIMExceptionContainer e) {
            logError(e);
        }
    }

    /**
     * Passes the source group and getGroupTo together in one call to the list.
     */
    private void handleContactMoved(final UserMoved event) {
        try {
            contactListManager.replaceContactEntry(event.getList(), event.getUser(), event.getGroup(), event.getGroupTo());
        } catch (EIMExceptionContainer e) {
            logError(e);
        }
    }

    /**
     * With LogCLDetails off, only the exception message is traced, without the stack trace.
     */
    private void logError(final EIMExceptionContainer e) {
        if (logDetails) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CONTACT_LIST, e);
        } else {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CONTACT_LIST, e.getMessage());
        }
    }

    /**
     * Network failures while sending checksum requests are traced with the full exception,
     * whatever logDetails says.
     */
    private void updatePicture(final EIMChecksum checksum) {
        try {
            contactListManager.sendChecksumRequests(checksum);
        } catch (EIMExceptionNet e) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CONTACT_LIST, e);
        }
    }
}

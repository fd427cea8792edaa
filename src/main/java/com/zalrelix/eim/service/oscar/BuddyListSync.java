/*
 * Keeps the server-side contact list of an OSCAR connection and the application's contact model in
 * step, in both directions. Model requests enter through handleEvent or updateBuddyDetails, which
 * check the connection, find the group or buddy by a case-insensitive name, and then call the
 * connection's contact list or privacy manager. Changes reported by the server arrive through
 * listeners: registerListeners attaches the group-list and privacy listeners, and those callbacks
 * attach per-group and per-buddy listeners as groups and contacts are reported. Each callback
 * turns the change into a model event and passes it to the EventReceiver. Call registerListeners
 * before the list is loaded, and unregisterListeners when tearing down.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.ContactStore;
import com.zalrelix.eim.model.IdFactory;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.event.GroupAddEvent;
import com.zalrelix.eim.model.event.GroupAdded;
import com.zalrelix.eim.model.event.GroupEvent;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.GroupRenamedEvent;
import com.zalrelix.eim.model.event.ListEvent;
import com.zalrelix.eim.model.event.PermitMode;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserDetailsEvent;
import com.zalrelix.eim.model.event.UserMove;
import com.zalrelix.eim.model.event.UserOperation;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.AccountListener;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ChatListener;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.Contact;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactContext;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactDispatcher;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactListener;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactsUpdate;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ListSource;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ListStateListener;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyChangeListener;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyManager;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyMode;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.StatusListener;
import com.zalrelix.eim.service.icq.profile.IcqService;
import com.zalrelix.eim.service.icq.profile.IcqServiceImpl;
import com.zalrelix.eim.service.icq.profile.IcqServiceListener;
import com.zalrelix.eim.service.icq.profile.OfflineMessage;
import com.zalrelix.eim.service.icq.profile.ProfileField;
import com.zalrelix.eim.service.icq.profile.ShortInfo;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Its one abstract method, allowsPhoneNumber, decides whether the mobile phone detail travels
 * between the model and the server list; the create and createSimple factories supply it.
 */
abstract class BuddyListSync {

	// abstract methods

	protected abstract boolean allowsPhoneNumber();

	// details keys

	final static String aliasKey = "StrNameAlias";
	/**
	 * Detail keys shared by updateBuddyDetails, toContact and BuddyListener, so a detail read from
	 * the model is written under the same key it is reported back with; aliasKey above belongs to
	 * the same set.
	 */
	final static String commentKey = "StrComment";
	final static String emailKey = "StrEmail4";
	final static String phoneKey = "StrPhoneMobile";

	// utilities

	private final static boolean debugLogging = EIMLogger.getLogger().getTag(
			"OscarLogEventCL", false);

	/**
	 * Builds model ids, users and contacts from OSCAR names and groups, and supplies the default
	 * group name for deny and permit events.
	 */
	private final IdFactory modelFactory;
	/**
	 * Receives every model event produced from a server-side change; it is never replaced after
	 * construction.
	 */
	private final EventReceiver receiverEvent;
	/**
	 * Gives access to the contact list, the privacy manager and the info service; all lookups read
	 * its current group list rather than a cached copy.
	 */
	private final OscarConnection connection;
	/**
	 * Consulted only by PermitListener, to reuse a stored contact entry before building a new one.
	 */
	private final ContactStore databaseGet;

	/**
	 * Maps a numeric screen name string to the AccountListener that is waiting for its nick name;
	 * created lazily on the first lookup and cleared by unregisterListeners.
	 */
	private Map pendingNickNames;
	/**
	 * Created and registered with the info service only when the first nick name lookup is sent.
	 */
	private NickNameListener nickNameListener;
	private GroupListListener groupListListener;
	/**
	 * One instance, created lazily in notifyChanged and shared by every group; unregisterListeners
	 * detaches it but keeps the reference for reuse.
	 */
	private GroupListener groupListener;
	/**
	 * One instance, created lazily in notifyReplaced and shared by every contact, in the same way
	 * as groupListener.
	 */
	private BuddyListener buddyListener;
	private PermitListener permitListener;

	/**
	 * Checks all four collaborators for null before storing them; nothing is registered with the
	 * connection until registerListeners is called.
	 */
	public BuddyListSync(
			final IdFactory factory,
			final EventReceiver receiverEvent,
			final OscarConnection conn,
			final ContactStore databaseContact) {

		// prerequirements

		if (null == factory) {
			throw new NullPointerException("factory");
		}

		if (null == receiverEvent) {
			throw new NullPointerException("receiverEvent");
		}

		if (null == conn) {
			throw new NullPointerException("connection");
		}

		if (null == databaseContact) {
			throw new IllegalStateException("databaseGet");
		}

		this.modelFactory = factory;
		this.receiverEvent = receiverEvent;
		this.connection = conn;
		this.databaseGet = databaseContact;
	}

	// public methods

	/**
	 * updates buddy details (alias, comment, email, phone) of a buddy in the
	 * server side list
	 */

	void updateBuddyDetails(final UserDetailsEvent userDetails)
			throws EIMExceptionNet, EIMExceptionContainer {

		// find account
		Contact account = null;
		// The model user's id is compared case-insensitively with OSCAR screen names by findBuddy.
		final String accountName = userDetails.getUser().getId();

		// Groups are scanned in list order and the first group holding the buddy wins, so a buddy
		// present in several groups is updated through its first occurrence.
		final List groups = this.connection.getServices().getContactList()
				.getGroups();

		for (final Iterator i = groups.iterator(); i.hasNext();) {
			if (null != (account = findBuddy(accountName, (ContactContext) i
					.next()))) {
				break;
			}
		}

		// Code 1 is the code used across this class for a buddy that cannot be found.
		if (null == account) {
			throw new EIMExceptionContainer(1, userDetails.getUser());
		}

		// Only AccountListener contacts expose setProfile; any other contact type is rejected
		// before the details are read.
		if (false == (account instanceof AccountListener)) {
			throw new IllegalArgumentException(
					"This is a special buddy. Cannot change his/hers details");
		}

		// details

		final String alias = userDetails.getDetails().getString(
				BuddyListSync.aliasKey);
		// Each detail is read under the shared key constants, so the model must use exactly these
		// key strings.
		final String comment = userDetails.getDetails().getString(
				BuddyListSync.commentKey);
		final String email = userDetails.getDetails().getString(
				BuddyListSync.emailKey);
		String phone = userDetails.getDetails().getString(
				BuddyListSync.phoneKey);

		// When phone numbers are not carried, the contact's current phone is written back
		// unchanged, so setProfile never clears or overwrites it from the model.
		if (false == this.allowsPhoneNumber()) {
			phone = account.getPhone();
		}

		// set details
		((AccountListener) account).setProfile(alias, comment, email, phone);
	}

	/**
	 * dispatches event to proper action, throws exception in case of IO error,
	 * invalid request
	 */

	void handleEvent(final GroupEvent event) throws EIMExceptionNet,
			EIMExceptionContainer {
		// The instanceof chain fixes the dispatch order; each event type handled here maps to
		// exactly one private handler, and any other GroupEvent is rejected below.
		if (event instanceof PermitMode) {
			this.setPrivacyMode((PermitMode) event);
		} else if (event instanceof GroupAddEvent) {
			this.addPrivacyEntry((GroupAddEvent) event);
		} else if (event instanceof GroupRemoveEvent) {
			this.removePrivacyEntry((GroupRemoveEvent) event);
		} else if (event instanceof GroupRenameEvent) {
			this.renameGroup((GroupRenameEvent) event);
		} else if (event instanceof UserAdd) {
			this.handleGroupAction((UserAdd) event);
		} else if (event instanceof UserRemoveEvent) {
			this.handleBuddyAction((UserRemoveEvent) event);
		} else if (event instanceof UserMove) {
			this.handleMoveAction((UserMove) event);
		} else {
			throw new IllegalArgumentException("Invalid ContactList event");
		}
	}

	/** registers default listeners to received remote events */

	void registerListeners() {
		// Only the group-list and privacy listeners are attached here; group and buddy listeners
		// follow when the server reports groups and contacts through GroupListListener.
		this.groupListListener = new GroupListListener();
		this.connection.getServices().getContactList().addGroupListener(
				this.groupListListener);

		// Privacy mode and deny or permit list changes reach the model only through this listener.
		this.permitListener = new PermitListener();
		this.connection.getServices().getPrivacyManager().registerListener(
				this.permitListener);
	}

	/** unregisters default listeners to received remote events */

	void unregisterListeners() {
		// Each removal is guarded by a null check, so calling this before registerListeners, or
		// twice, does nothing for listeners that were never created.
		if (null != this.groupListListener) {
			this.connection.getServices().getContactList().removeGroupListener(
					this.groupListListener);
		}

		if (null != this.permitListener) {
			this.connection.getServices().getPrivacyManager().removeListener(
					this.permitListener);
		}

		// Group and buddy listeners are detached from the groups and contacts present now;
		// anything already removed from the list had its listener dropped in notifyRemoved or
		// notifyUpdated.
		final List groups = this.connection.getServices().getContactList()
				.getGroups();
		for (final Iterator i = groups.iterator(); i.hasNext();) {
			final ContactContext group = (ContactContext) i.next();
			if (null != this.groupListener) {
				group.removeListener(this.groupListener);
			}
			if (null != this.buddyListener) {
				for (final Iterator j = group.getContacts().iterator(); j.hasNext();) {
					((Contact) j.next()).removeListener(this.buddyListener);
				}
			}
		}

		// The nick name listener is unregistered and set to null so that a later lookup registers
		// a fresh one; pending lookups are cleared because their replies can no longer be
		// delivered.
		if (null != this.nickNameListener) {
			this.connection.getInfoService().removeListener(
					this.nickNameListener);
			this.nickNameListener = null;
			if (null != this.pendingNickNames) {
				this.pendingNickNames.clear();
			}
		}
	}

	// private impls

	private void setPrivacyMode(final PermitMode event) throws EIMExceptionNet,
			IllegalArgumentException {

		// Every handler checks the connection before touching the server list; handleEvent relies
		// on this and does no check of its own.
		OscarUtil.checkConnected(this.connection);
		// The model's integer permit mode is converted first, so an unknown mode throws
		// IllegalArgumentException before the privacy manager is called.
		this.connection.getServices().getPrivacyManager().setMode(
				BuddyListSync.fromPermitMode(event.getPermitMode()));
	}

	private void addPrivacyEntry(final GroupAddEvent event)
			throws EIMExceptionNet, EIMExceptionContainer {
		// Groups exist only in the main list; deny and permit requests are rejected here and in
		// removePrivacyEntry and renameGroup.
		if (UidList.MAIN != event.getList()) {
			throw new IllegalArgumentException(
					"DENY or PERMIT list has not groups support");
		}

		OscarUtil.checkConnected(this.connection);

		final String name = event.getGroup().getId();

		// Group names are unique ignoring case, so adding "Friends" when "friends" exists fails
		// with code 12.
		if (null != this.findGroup(name)) {
			throw new EIMExceptionContainer(12, event.getGroup().getUid());
		}

		// add group

		this.connection.getServices().getContactList().addGroup(name);
	}

	private void removePrivacyEntry(final GroupRemoveEvent event)
			throws EIMExceptionNet, EIMExceptionContainer {
		// Same list rule as addPrivacyEntry; code 11 below is the code used across this class for
		// a group that cannot be found.
		if (UidList.MAIN != event.getList()) {
			throw new IllegalArgumentException(
					"DENY or PERMIT list has not groups support");
		}

		OscarUtil.checkConnected(this.connection);

		// check if group exists

		final ContactContext group = this.findGroup(event.getGroup().getId());

		if (null == group) {
			throw new EIMExceptionContainer(11, event.getGroup().getUid());
		}

		// remove group
		this.connection.getServices().getContactList().removeGroup(group);
	}

	private void renameGroup(final GroupRenameEvent event)
			throws EIMExceptionNet, EIMExceptionContainer {
		// Renames are checked in this order: main list, connection, existence of the group, and
		// finally whether the group is a ListSource.
		if (UidList.MAIN != event.getList()) {
			throw new IllegalArgumentException(
					"DENY or PERMIT list has not groups support");
		}

		OscarUtil.checkConnected(this.connection);

		final ContactContext group = this.findGroup(event.getGroup().getId());

		if (null == group) {
			throw new EIMExceptionContainer(11, event.getGroup().getUid());
		} else if (group instanceof ListSource) {
			final String newName = event.getGroupNew().getId();
			((ListSource) group).changeStatus(newName);
		} else {
			throw new IllegalArgumentException(
					"This is a special group. Cannot rename it");
		}
	}

	/**
	 * Requests for any list other than MAIN, DENY or PERMIT fall through every branch and are
	 * ignored without error.
	 */
	private void handleGroupAction(final UserAdd action) throws EIMExceptionNet,
			EIMExceptionContainer {

		OscarUtil.checkConnected(this.connection);

		// Group and message are read only for the main list; deny and permit entries need nothing
		// but the user's id.
		final UidList list = action.getList();

		if (UidList.MAIN == list) {
			this.addBuddyToGroup(action.getUser(), action.getGroup(),
					action.getMessage());
		} else if (UidList.DENY == list) {
			this.addToDenyList(action.getUser());
		} else if (UidList.PERMIT == list) {
			this.addToPermitList(action.getUser());
		}
	}

	/**
	 * Mirrors handleGroupAction for removals, and likewise ignores any other list.
	 */
	private void handleBuddyAction(final UserRemoveEvent action)
			throws EIMExceptionNet, EIMExceptionContainer {

		OscarUtil.checkConnected(this.connection);

		final UidList list = action.getList();

		if (UidList.MAIN == list) {
			this.removeBuddyFromGroup(action.getUser(), action.getGroup());
		} else if (UidList.DENY == list) {
			this.removeFromDenyList(action.getUser());
		} else if (UidList.PERMIT == list) {
			this.removeFromPermitList(action.getUser());
		}
	}

	/**
	 * Only main-list moves are carried out; deny and permit moves throw, and any other list is
	 * ignored.
	 */
	private void handleMoveAction(final UserMove action) throws EIMExceptionNet,
			EIMExceptionContainer {
		OscarUtil.checkConnected(this.connection);

		final UidList list = action.getList();

		if (UidList.MAIN == list) {
			this.moveBuddyToGroup(action.getUser(), action.getGroup(),
					action.getGroupTo());
		} else if (UidList.DENY == list || UidList.PERMIT == list) {
			throw new IllegalArgumentException(
					"Cannot move users in DENY or PERMIT list");
		}
	}

	/**
	 * The source group and the buddy's presence in it are checked first, so a missing buddy is
	 * reported as code 1 even when the destination group does not exist either.
	 */
	private void moveBuddyToGroup(final ContactEntry buddy,
			final ContactId groupSource, final ContactId groupDestination)
			throws EIMExceptionContainer {

		final ContactContext source = this.findGroup(groupSource.getId());
		if (null == source) {
			throw new EIMExceptionContainer(11, groupSource.getUid());
		}

		final Contact buddyOscar = this.findBuddy(buddy.getId(), source);
		if (null == buddyOscar) {
			throw new EIMExceptionContainer(1, buddy.getUid());
		}

		// The destination is resolved by a case-insensitive name, like the source.
		final ContactContext destination = this.findGroup(groupDestination
				.getId());
		if (null == destination) {
			throw new EIMExceptionContainer(11, groupDestination.getUid());
		}

		// The move is sent as an addContactsToGroup call with a one-element list holding the
		// contact found in the source group.
		if (destination instanceof ChatListener) {
			this.connection.getServices().getContactList().addContactsToGroup(
					Collections.singletonList(buddyOscar),
					(ChatListener) destination);
		} else {
			throw new IllegalArgumentException(
					"This is a special group. Cannot add contacts");
		}
	}

	/**
	 * Rejects a missing group with code 11 and a buddy already in that group with code 2, compared
	 * case-insensitively.
	 */
	private void addBuddyToGroup(final ContactEntry buddy,
			final ContactId grpId, final String message)
			throws EIMExceptionContainer {
		// find group
		final ContactContext parent = this.findGroup(grpId.getId());
		if (null == parent) {
			throw new EIMExceptionContainer(11, grpId.getUid());
		}

		// check not in group
		if (null != this.findBuddy(buddy.getId(), parent)) {
			throw new EIMExceptionContainer(2, buddy.getUid());
		}

		// Only ChatListener groups accept new contacts; the buddy's id, its status text and the
		// request message are passed to the group's onMessage.
		if (parent instanceof ChatListener) {
			final String buddyName = buddy.getId();
			final String buddyNick = buddy.getStatusText();
			((ChatListener) parent).onMessage(buddyName, buddyNick, message);
		} else {
			throw new IllegalArgumentException(
					"This is a special group. Cannot add contacts");
		}
	}

	/**
	 * Both lookups run before any change, so a missing group is reported before a missing buddy.
	 */
	private void removeBuddyFromGroup(final ContactEntry buddy,
			final ContactId groupId) throws EIMExceptionContainer {

		// find group
		final ContactContext parent = this.findGroup(groupId.getId());
		if (null == parent) {
			throw new EIMExceptionContainer(11, groupId.getUid());
		}

		// check buddy is present in this group
		final Contact buddyOscar = this.findBuddy(buddy.getId(), parent);

		// A buddy in a different group than the one named still counts as missing here.
		if (null == buddyOscar) {
			throw new EIMExceptionContainer(1, buddy.getUid());
		}

		// process removal
		if (parent instanceof ListStateListener) {
			((ListStateListener) parent).handleItem(buddyOscar);
		} else {
			throw new IllegalArgumentException(
					"This is a special group. Cannot remove contacts");
		}
	}

	/**
	 * Deny and permit changes are sent with a new ScreenName built from the model id; no lookup
	 * against the local list is made first.
	 */
	private void addToDenyList(final ContactEntry buddy) {
		final String sn = buddy.getId();
		this.connection.getServices().getPrivacyManager().blockBuddy(
				new ScreenName(sn));
	}

	/**
	 * Reverses addToDenyList through the privacy manager's unblockBuddy.
	 */
	private void removeFromDenyList(final ContactEntry buddy) {
		final String sn = buddy.getId();
		this.connection.getServices().getPrivacyManager().unblockBuddy(
				new ScreenName(sn));
	}

	/**
	 * Adds the screen name through the privacy manager's allowBuddy.
	 */
	private void addToPermitList(final ContactEntry buddy) {
		final String sn = buddy.getId();
		this.connection.getServices().getPrivacyManager().allowBuddy(
				new ScreenName(sn));
	}

	/**
	 * Reverses addToPermitList through unallowBuddy.
	 */
	private void removeFromPermitList(final ContactEntry buddy) {
		final String sn = buddy.getId();
		this.connection.getServices().getPrivacyManager().unallowBuddy(
				new ScreenName(sn));
	}

	// private methods

	private ContactContext findGroup(final String name) {
		// Reads the live group list on every call, so the result reflects the latest server state.
		final List groups = this.connection.getServices().getContactList()
				.getGroups();

		for (final Iterator i = groups.iterator(); i.hasNext();) {
			final ContactContext element = (ContactContext) i.next();
			// The first group whose name matches ignoring case is returned; a null name would
			// throw here.
			if (name.equalsIgnoreCase(element.getName())) {
				return element;
			}
		}

		return null;
	}

	/**
	 * Returns the first contact in the group whose screen name matches ignoring case, or null when
	 * there is none.
	 */
	private Contact findBuddy(final String buddy, final ContactContext parent) {
		final List buddies = parent.getContacts();

		for (final Iterator i = buddies.iterator(); i.hasNext();) {
			final Contact item = (Contact) i.next();
			if (buddy.equalsIgnoreCase(item.getScreenName().getName())) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Forwards list structure changes, such as groups, buddies and permit mode, to the receiver.
	 */
	private void relayContactEvent(final ListEvent event) {
		this.receiverEvent.onContactEvent(event);
	}

	/**
	 * Forwards detail changes produced by BuddyListener to the receiver.
	 */
	private void relayAttributeEvent(final UserOperation event) {
		this.receiverEvent.onAttributeEvent(event);
	}

	/**
	 * requests the nick name of a numeric buddy without alias, once per buddy
	 */
	private void trackNickNameLookup(final AccountListener account) {
		// Lookups are keyed by the screen name text, for example "123456".
		final String buddy = account.getScreenName().getName();

		// Only buddies with no alias and an all-digit name are looked up, because the request
		// needs a numeric uin.
		if (null == account.getAlias()
				&& NumberUtil.isInteger(buddy)) {

			// The map is created on the first lookup with a small initial capacity.
			if (null == this.pendingNickNames) {
				this.pendingNickNames = new HashMap(1);
			}

			// A name already waiting for a reply is not requested again, so repeated notifications
			// for one buddy send a single request.
			if (false == this.pendingNickNames.containsKey(buddy)) {
				this.pendingNickNames.put(buddy, account);

				// The listener is registered before the request is sent, so a fast reply still
				// finds it.
				if (null == this.nickNameListener) {
					this.nickNameListener = new NickNameListener();
					this.connection.getInfoService()
							.addListener(this.nickNameListener);
				}

				// For the name "123456" this sends uin 123456L, and NickNameListener later removes
				// the entry under Long.toString(123456L), which is "123456".
				final long uin = Long.parseLong(buddy);
				this.connection.getInfoService()
						.requestSearchInfo(uin);
			}
		}
	}

	// callback classes

	/**
	 * notification of events
	 */
	interface EventReceiver {
		/**
		 * Called from the connection's listener callbacks, not from the thread that sent a
		 * request.
		 */
		void onContactEvent(final ListEvent event);

		void onAttributeEvent(final UserOperation event);
	}

	// listener definitions

	private class GroupListListener implements ContactDispatcher {

		/**
		 * groups reordered
		 */
		public void notifyAdded(final ContactsUpdate contactsUpdate,
				final List groups, final List serverSideGroups) {
			// Reordering is only logged; no model event is produced.
			if (debugLogging) {
				OscarUtil.logInfo("Groups reordered");
			}
		}

		/**
		 * group added
		 */
		public void notifyChanged(final ContactsUpdate contactsUpdate,
				final List groups, final List serverSideGroups,
				final ContactContext changedContextGroup, final List contacts) {
			if (debugLogging) {
				OscarUtil.logInfo("Group added : "
						+ changedContextGroup.getName());
			}

			// The group is reported to the model before its listener is attached, so the receiver
			// learns of it first.
			BuddyListSync.this
					.relayContactEvent(new GroupAdded(UidList.MAIN, OscarUtil
							.getContactId(BuddyListSync.this.modelFactory,
									changedContextGroup)));

			// add listener to new group
			if (null == BuddyListSync.this.groupListener) {
				// One GroupListener is shared by all groups; it is created on the first group
				// reported.
				BuddyListSync.this.groupListener = new GroupListener();
			}
			changedContextGroup.addListener(BuddyListSync.this.groupListener);
		}

		/**
		 * group disappears / removed
		 */
		public void notifyRemoved(final ContactsUpdate contactsUpdate,
				final List groups, final List serverSideGroups,
				final ContactContext changedContextGroup) {
			if (debugLogging) {
				OscarUtil.logInfo("Group removed : "
						+ changedContextGroup.getName());
			}

			// The removal event carries the uid built from the group that has just gone.
			BuddyListSync.this.relayContactEvent(new GroupRemovedEvent(UidList.MAIN,
					OscarUtil.getContactId(BuddyListSync.this.modelFactory,
							changedContextGroup).getUid()));

			// remove listener from removed group
			if (null != BuddyListSync.this.groupListener) {
				// The shared listener is detached from the removed group only; other groups keep
				// it.
				changedContextGroup
						.removeListener(BuddyListSync.this.groupListener);
			}
		}

		/**
		 * reorder of contacts in one group
		 */
		public void notifyGroup(final ContactsUpdate contactsUpdate,
				final ContactContext changedContextGroup, final List groups,
				final List contacts) {
			if (debugLogging) {
				OscarUtil.logInfo("Buddies reordered in group : "
						+ changedContextGroup.getName());
			}
		}

		/**
		 * new contact added
		 */
		public void notifyReplaced(final ContactsUpdate contactsUpdate,
				final ContactContext changedContextGroup, final List groups,
				final List contacts, final Contact changedContact) {
			if (debugLogging) {
				OscarUtil.logInfo("Buddy added : "
						+ changedContact.getScreenName() + " in group : "
						+ changedContextGroup.getName());
			}

			// Read on each notification, so the phone detail is included in the new contact only
			// when the subclass allows it.
			final boolean allowsPhone = BuddyListSync.this
					.allowsPhoneNumber();

			// The contact is converted with its details and reported together with the uid of its
			// group.
			BuddyListSync.this.relayContactEvent(new UserAdded(UidList.MAIN,
					BuddyListSync.toContact(BuddyListSync.this.modelFactory,
							changedContact, allowsPhone), OscarUtil.getContactId(
							BuddyListSync.this.modelFactory,
							changedContextGroup).getUid()));

			// add listener to new buddy
			if (null == BuddyListSync.this.buddyListener) {
				BuddyListSync.this.buddyListener = new BuddyListener();
			}
			// Attaching the shared BuddyListener here is what later turns detail changes on this
			// contact into model events.
			changedContact.addListener(BuddyListSync.this.buddyListener);

			//
			// user nick name request
			//

			if (BuddyListSync.this.connection.isNickNameLookupEnabled()) {
				// Nick names are requested only when the connection enables it and the contact is
				// an AccountListener, since only those accept setDisplayName.
				if (changedContact instanceof AccountListener) {
					BuddyListSync.this
							.trackNickNameLookup((AccountListener) changedContact);
				}
			}
		}

		/**
		 * contact removed from a group
		 */
		public void notifyUpdated(final ContactsUpdate contactsUpdate,
				final ContactContext changedContextGroup, final List groups,
				final List contacts, final Contact affectedContact) {
			if (debugLogging) {
				OscarUtil.logInfo("Buddy removed : " + affectedContact
						+ " from group : " + changedContextGroup.getName());
			}

			// Only the buddy's id is reported, not its details, because the contact is leaving the
			// group.
			BuddyListSync.this.relayContactEvent(new UserRemovedEvent(UidList.MAIN,
					BuddyListSync.toModelId(BuddyListSync.this.modelFactory,
							affectedContact), OscarUtil.getContactId(
							BuddyListSync.this.modelFactory,
							changedContextGroup).getUid()));

			// remove listener from removed buddy
			if (null != BuddyListSync.this.buddyListener) {
				// The listener is detached from the affected contact only.
				affectedContact.removeListener(BuddyListSync.this.buddyListener);
			}
		}
	}

	/**
	 * Only search info replies are used; the other callbacks are empty.
	 */
	private class NickNameListener implements IcqServiceListener {

		public void onSearchInfoReceived(final IcqServiceImpl service,
				final long buddyId, final Map searchInfo) {

			// Removing the entry makes each reply count once, and a reply for a uin nobody
			// requested finds null and is dropped.
			final AccountListener buddy = (AccountListener) BuddyListSync.this.pendingNickNames
					.remove(Long.toString(buddyId));

			if (null != buddy) {
				final String nick = (String) searchInfo
						.get(ProfileField.NICK_NAME);
				// A reply without a nick name leaves the display name unchanged, but the pending
				// entry is still gone, so no retry is sent.
				if (null != nick) {
					buddy.setDisplayName(nick);
				}
			}
		}

		public void onFullInfoReceived(final IcqServiceImpl service,
				final long uin, final Map map) {
		}

		public void onShortInfoReceived(final IcqServiceImpl service,
				final long uin, final ShortInfo shortInfo) {
		}

		public void onContactInfoUpdated(final IcqService service,
				final Map map, final Object contact, final boolean statusOk) {
		}

		public void onOfflineMessagesDone(final IcqService service) {
		}

		public void onOfflineMessage(final IcqService service,
				final OfflineMessage message) {
		}
	}

	/**
	 * Turns a status notification on a group into a rename event for the main list.
	 */
	private class GroupListener implements StatusListener {

		public void onStatus(final ContactContext changedContextGroup,
				final String buddyName, final String statusText) {
			// The first id comes from the buddyName string and the second from the group object
			// that changed.
			BuddyListSync.this.relayContactEvent(new GroupRenamedEvent(
					UidList.MAIN, OscarUtil.getContactId(
							BuddyListSync.this.modelFactory, buddyName)
							.getUid(), OscarUtil.getContactId(
							BuddyListSync.this.modelFactory,
							changedContextGroup)));
		}
	}

	/** listens to buddy detail changes ( alias, comment, email, phone ) */
	private class BuddyListener implements ContactListener {

		/**
		 * This callback reports the alias key, using its third argument as the value.
		 */
		public void onGroupRenamed(final Contact buddy, final String groupName,
				final String buddyNick) {
			if (debugLogging) {
				OscarUtil.logInfo("Buddy changed : " + buddy + " - 'alias' changed : "
						+ buddyNick);
			}

			this.pushBuddyChange(buddy, BuddyListSync.aliasKey, buddyNick);
		}

		/**
		 * This callback reports the comment key, with the new value.
		 */
		public void onNameChanged(final Contact buddy,
				final String buddyNameOld, final String buddyNameNew) {
			if (debugLogging) {
				OscarUtil.logInfo("Buddy changed : " + buddy + " - 'comment' changed : "
						+ buddyNameNew);
			}

			this.pushBuddyChange(buddy, BuddyListSync.commentKey, buddyNameNew);
		}

		/**
		 * This callback reports the email key, using its last argument as the value.
		 */
		public void onPhoneChanged(final Contact buddy, final String buddyPhone,
				final String buddyAdditional) {
			if (debugLogging) {
				OscarUtil.logInfo("Buddy changed : " + buddy + " - 'email' changed : "
						+ buddyAdditional);
			}
			this.pushBuddyChange(buddy, BuddyListSync.emailKey, buddyAdditional);
		}

		/**
		 * This callback reports the phone key, using the new value; it is relayed even when the
		 * subclass does not carry phone numbers.
		 */
		public void onEmailChanged(final Contact buddy,
				final String buddyEMailOld, final String buddyEMailNew) {
			if (debugLogging) {
				OscarUtil.logInfo("Buddy changed : " + buddy + " - 'phoneMobile' changed : "
						+ buddyEMailNew);
			}
			this
					.pushBuddyChange(buddy, BuddyListSync.phoneKey,
							buddyEMailNew);
		}

		/**
		 * The number, code, flag, move and note callbacks produce no model events.
		 */
		public void onNumberChanged(final Contact buddy, final int buddyNumber1,
				final int buddyNumber2) {
		}

		public void onCodeChanged(final Contact buddy, final int buddyCode1,
				final int buddyCode2) {
		}

		public void onFlagChanged(final Contact buddy,
				final boolean iconChanged, final boolean alwaysFalse) {
		}

		public void onContactMoved(final Contact buddy,
				final ScreenName buddyNameOld, final ScreenName buddyNameNew) {
		}

		public void onNoteChanged(final Contact buddy, final String originalNote,
				final String newNote) {
		}

		/**
		 * Wraps one changed detail as a single-entry UserDetails and relays it as a UserOperation
		 * for the buddy's model user.
		 */
		private void pushBuddyChange(final Contact buddy, final String key,
				final String value) {
			// A null key is skipped; every caller in this class passes one of the key constants.
			if (null == key) {
				return;
			}

			final User user = BuddyListSync.toModelId(
					BuddyListSync.this.modelFactory, buddy);
			final UserDetails details = UserDetails.of(key, value);
			// The whole change is sent as one event, so the receiver gets one key and value per
			// callback.
			final UserOperation event = new UserOperation(user, details, 2);
			BuddyListSync.this.relayAttributeEvent(event);
		}
	}

	/**
	 * Translates privacy manager changes into permit mode, deny list and permit list events for
	 * the model.
	 */
	private class PermitListener implements PrivacyChangeListener {

		/**
		 * A mode that toPermitMode cannot map is logged and not relayed, so the model keeps its
		 * previous mode.
		 */
		public void onModeChanged(final PrivacyManager mngr,
				final PrivacyMode modeOld, final PrivacyMode modeNew) {
			if (debugLogging) {
				OscarUtil.logInfo("Permission list changed - privacy mode changed : "
						+ modeNew);
			}

			try {
				final int mode = BuddyListSync.toPermitMode(modeNew);
				BuddyListSync.this.relayContactEvent(new PermitModeEvent(mode));
			} catch (final IllegalArgumentException exc) {
				OscarUtil.logError("Permission list changed - privacy mode cannot be maped to " +
						"'permit mode'", exc);
			}
		}

		/**
		 * This callback is relayed as an addition to the DENY list.
		 */
		public void onAllowedChanged(final PrivacyManager mngr, final Set contactsOld,
				final Set contactsNew, final ScreenName buddy) {

			if (debugLogging) {
				OscarUtil.logInfo("Permission list changed - buddy blocked : "
						+ buddy);
			}

			// retrieve buddy from database
			final User user = OscarUtil
					.toUser(BuddyListSync.this.modelFactory, buddy);
			// A stored entry is preferred so the model keeps its existing details; a new contact
			// is built only when none is stored.
			ContactEntry recepient = BuddyListSync.this.databaseGet
					.getEntry(user);
			if (null == recepient) {
				recepient = OscarUtil.getContactByUser(
						BuddyListSync.this.modelFactory, user);
			}

			// Deny and permit entries have no real group, so the factory's default group name is
			// used.
			BuddyListSync.this.relayContactEvent(new UserAdded(UidList.DENY,
					recepient, BuddyListSync.this.modelFactory.getDefaultGroupName()));
		}

		/**
		 * This callback is relayed as a removal from the DENY list, with only the user's id.
		 */
		public void onBlockedChanged(final PrivacyManager mngr,
				final Set contactsOld, final Set contactsNew,
				final ScreenName buddy) {
			if (debugLogging) {
				OscarUtil.logInfo("Permission list changed - buddy unblocked : "
						+ buddy);
			}

			BuddyListSync.this.relayContactEvent(new UserRemovedEvent(UidList.DENY,
					OscarUtil.toUser(BuddyListSync.this.modelFactory, buddy),
					BuddyListSync.this.modelFactory.getDefaultGroupName()));
		}

		/**
		 * This callback is relayed as an addition to the PERMIT list, with the same lookup as
		 * onAllowedChanged.
		 */
		public void onAllowedUpdated(final PrivacyManager newPrivacy, final Set add,
				final Set remove, final ScreenName buddy) {
			if (debugLogging) {
				OscarUtil.logInfo("Permission list changed - buddy allowed : "
						+ buddy);
			}

			// retrieve buddy from database
			final User user = OscarUtil
					.toUser(BuddyListSync.this.modelFactory, buddy);
			ContactEntry recepient = BuddyListSync.this.databaseGet
					.getEntry(user);
			if (null == recepient) {
				recepient = OscarUtil.getContactByUser(
						BuddyListSync.this.modelFactory, user);
			}

			BuddyListSync.this.relayContactEvent(new UserAdded(UidList.PERMIT,
					recepient, BuddyListSync.this.modelFactory.getDefaultGroupName()));
		}

		/**
		 * This callback is relayed as a removal from the PERMIT list.
		 */
		public void onBlockedUpdated(final PrivacyManager newPrivacy, final Set add,
				final Set remove, final ScreenName buddy) {
			if (debugLogging) {
				OscarUtil.logInfo("Permission list changed - buddy disallowed : "
						+ buddy);
			}

			// Removals carry only the user id, so no store lookup is needed.
			BuddyListSync.this.relayContactEvent(new UserRemovedEvent(UidList.PERMIT,
					OscarUtil.toUser(BuddyListSync.this.modelFactory, buddy),
					BuddyListSync.this.modelFactory.getDefaultGroupName()));
		}
	}

	// utilities

	private static int toPermitMode(final PrivacyMode newPrivacy)
			throws IllegalArgumentException {
		// Maps OSCAR privacy modes onto the integer permit modes 0 to 3 and throws for any other
		// mode.
		if (newPrivacy == PrivacyMode.ALLOW_ALL) {
			return 1;
		} else if (newPrivacy == PrivacyMode.ALLOW_BUDDIES) {
			// ALLOW_BUDDIES shares the value 1 with ALLOW_ALL, and fromPermitMode turns 1 back
			// into ALLOW_ALL.
			return 1;
		} else if (newPrivacy == PrivacyMode.ALLOW_ALLOWED) {
			return 2;
		} else if (newPrivacy == PrivacyMode.BLOCK_ALL) {
			return 0;
		} else if (newPrivacy == PrivacyMode.BLOCK_BLOCKED) {
			return 3;
		} else {
			throw new IllegalArgumentException("Illegal OSCAR privacy mode : "
					+ newPrivacy);
		}
	}

	/**
	 * Inverse direction for model requests; any value outside 0 to 3 throws
	 * IllegalArgumentException.
	 */
	private static PrivacyMode fromPermitMode(final int mode)
			throws IllegalArgumentException {
		if (mode == 1) {
			return PrivacyMode.ALLOW_ALL;
		} else if (mode == 2) {
			return PrivacyMode.ALLOW_ALLOWED;
		} else if (mode == 0) {
			return PrivacyMode.BLOCK_ALL;
		} else if (mode == 3) {
			return PrivacyMode.BLOCK_BLOCKED;
		} else {
			throw new IllegalArgumentException("illegal permit mode : " + mode);
		}
	}

	/**
	 * Builds a model contact from an OSCAR contact, copying at most four details: alias, comment,
	 * email and, when allowed, phone.
	 */
	static ContactEntry toContact(
			final IdFactory users,
			final Contact contact,
			final boolean allowsInlineNumber) {

		// A null value is never added, so a contact with only an alias yields a one-entry map.
		final Map map = new HashMap(4);

		// details

		if (null != contact.getAlias()) {
			map.put(BuddyListSync.aliasKey, contact.getAlias());
		}

		if (null != contact.getComment()) {
			map.put(BuddyListSync.commentKey, contact.getComment());
		}

		if (null != contact.getEmail()) {
			map.put(BuddyListSync.emailKey, contact.getEmail());
		}

		// The phone is left out entirely when allowsInlineNumber is false, so the model never sees
		// it.
		if (allowsInlineNumber) {
			if (null != contact.getPhone()) {
				map.put(BuddyListSync.phoneKey, contact.getPhone());
			}
		}

		// Values that OscarUtil.removeEmptyValues drops are removed before the empty check below.
		OscarUtil.removeEmptyValues(map);

		// A contact with no remaining details gets null details rather than an empty UserDetails.
		UserDetails details = null;
		if (false == map.isEmpty()) {
			details = new UserDetails(map);
		}

		return OscarUtil.getContact(users, contact.getScreenName(), details);
	}

	/**
	 * The model user is built from the screen name only; no details are attached.
	 */
	static User toModelId(final IdFactory factory, final Contact buddy) {
		return OscarUtil.toUser(factory, buddy.getScreenName());
	}

	/**
	 * Returns an instance that carries phone numbers.
	 */
	static BuddyListSync createSimple(IdFactory factory, EventReceiver receiver, OscarConnection conn, ContactStore store) {
		return new BuddyListSync(factory, receiver, conn, store) {
			@Override
			protected boolean allowsPhoneNumber() {
				return true;
			}
		};
	}

	/**
	 * Returns an instance that also carries phone numbers.
	 */
	static BuddyListSync create(IdFactory factory, EventReceiver receiver, OscarConnection conn, ContactStore store) {
		return new BuddyListSync(factory, receiver, conn, store) {
			@Override
			protected boolean allowsPhoneNumber() {
				return true;
			}
		};
	}

	static final boolean alwaysTrue = true;
}

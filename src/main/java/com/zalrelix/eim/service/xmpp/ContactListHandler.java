package com.zalrelix.eim.service.xmpp;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.event.GroupAdded;
import com.zalrelix.eim.model.event.UserList;
import com.zalrelix.eim.model.event.UserRef;
import com.zalrelix.eim.model.event.UserMove;
import com.zalrelix.eim.model.event.StatusDetails;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserTo;
import com.zalrelix.eim.model.event.UserDetailsEvent;
import com.zalrelix.eim.model.event.PictureEvent;
import com.zalrelix.eim.model.event.RequestEvent;
import com.zalrelix.eim.model.event.PermitMode;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserMoved;
import com.zalrelix.eim.model.event.UserChecksumEvent;
import com.zalrelix.eim.model.event.MessageSentEvent;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.model.event.GroupUserEvent;
import com.zalrelix.eim.model.event.ResultMapEvent;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenamedEvent;
import com.zalrelix.eim.model.event.StatusEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.exception.EIMExceptionGeneric;
import com.zalrelix.eim.service.xmpp.connection.NamedGroup;
import com.zalrelix.eim.service.xmpp.connection.XmppException;
import com.zalrelix.eim.service.xmpp.connection.PacketQueue;
import com.zalrelix.eim.service.xmpp.connection.extension.ChatState;
import com.zalrelix.eim.service.xmpp.connection.extension.RosterManager;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.ChatStateExtension;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.VCard;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.connection.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.IqTypeFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketIdFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;
import com.zalrelix.eim.service.xmpp.connection.packet.PrivacyItem;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;
import com.zalrelix.eim.service.xmpp.connection.packet.RosterPacket;
import com.zalrelix.eim.service.xmpp.handler.XmppPacketDispatcher;
import com.zalrelix.eim.service.xmpp.privacy.packet.EmptyResult;
import com.zalrelix.eim.service.xmpp.privacy.packet.ListEntry;
import com.zalrelix.eim.service.xmpp.privacy.packet.PrivacyListResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class contains common Contact List processing
 */
public abstract class ContactListHandler {

	protected XmppClient session;
	private final RosterManager rosterManager;
	/**
	 * Stays -1 until setPrivacyMode matches one of the four known list names.
	 */
	protected int privacyMode = -1;

	public ContactListHandler(XmppClient session) {
		this.session = session;
		// The roster manager works on the underlying connection and reports to the client's info
		// handler.
		rosterManager = new RosterManager(session.getSession());
		rosterManager.setListener(session.getInfoHandler());
	}

	/*
	 * Add a user to the DENY or PERMIT privacy list or to the roster on the server. Without Google
	 * Talk only the add events are dispatched.
	 */
	public void processAddContact(final UserList plu) {

		// user that needs to be added
		UserAdd ua = (UserAdd) plu.getUser();

		// list name to add contact to
		UidList list = ua.getList();

		// get user for add-to
		ContactEntry contact = ua.getUser();

		// groups for add-to
		Set<Group> groups = new HashSet<Group>();

		// without Google Talk only dispatch the add events
		if (!session.isGtalkEnabled()) {

			// One UserAdded event is dispatched for each group in plu's group set.
			for (Group g : (Set<Group>) plu.getUsers()) {
				session.handleEvent(new UserAdded(list, contact, g));
				if (XmppClient.logPrivacyTag) {
					logInfo(Loc.XMPP_CL, " Add user " + contact);
				}
			}
			return;
		}

		// A PacketException from any of the three branches is reported as a contact list error,
		// not rethrown.
		try {
			if (list == UidList.DENY) {
				onDenyListAdd(ua);
			} else if (list == UidList.PERMIT) {
				notifyPermitSome(ua);
			} else {
				// create a new packet for adding user to the roster
				RosterPacket rosterPacket = new RosterPacket();
				rosterPacket.setType(Query.Type.SET);
				RosterPacket.Item itemToAdd = new RosterPacket.Item(contact.getId(), contact
						.getStatusText());

				// This is the group chosen for the add; the loop below takes the group names from
				// plu's group set.
				Group group = ua.getGroup().getUid();

				// if group is not default we want to add user to that specific
				// group
				if (!group.isDefault()) {

					// iterate over all the groups needed for adding for the
					// user
					for (Group g : (Set<Group>) plu.getUsers()) {
						// if group is not default we want to add user to that
						// specific group
						if (!g.isDefault()) {
							itemToAdd.addGroup(g.getName());
							groups.add(g);
						}
					}
				} else {
					// With the default group the roster item carries no group names, and null is
					// passed on instead of a set.
					groups = null;
				}

				rosterPacket.addItem(itemToAdd);

				// The id filter is registered before the packet is queued, so the reply with this
				// packet's id reaches the listener.
				PacketQueue packetQueue2 = session.getSession().createPacketQueue(
						new PacketIdFilter(rosterPacket.getPacketId()));

				packetQueue2.setListener(new XmppPacketDispatcher(session,
						new PrivacyListResult(list, contact, groups, 1)));

				session.getSession().sendPacket(rosterPacket);
			}
		} catch (XmppException p) {
			session.getSession().reportError(IMessage.Reason.CL_CONTACT_LIST_ERROR,
					p.getMessage(), p);
		}
	}

	private void notifyPermitSome(UserAdd user) throws XmppException {
		// add the user to the PERMIT SOME privacy list
		session.getPrivacyManager().createList("Qnext Permit Some", user);
	}
	/*
	 * Add user to the DENY list
	 */
	protected abstract void onDenyListAdd(UserAdd ua) throws XmppException;

	/*
	 * Dispatch UserAdded events
	 */
	public void addContactToList(UidList list, ContactEntry contact, Set<Group> ugs) {

		// If we have a set of groups give me all that are
		if (ugs != null) {
			// iterate over a list of the groups stored in the userList
			for (Group g : ugs) {
				// dispatch event to add user to list
				session.handleEvent(new UserAdded(list, contact, g));
				if (XmppClient.logPrivacyTag) {
					logInfo(Loc.XMPP_CL, " Add user " + contact + " to list "
							+ list.toString());
				}
			}

			// if this is Google Talk, list is roster and we only have 1
			// unamed group (uid==null)
			if (session.isGtalkEnabled() && ugs.size() <= 1 && list == UidList.MAIN) {
				sendSubscribeRequest(contact.getId());
			}
		}
		// will assume the default group if no groups are specified in the event
		else {
			session.handleEvent(new UserAdded(list, contact, session.getFactory()
					.getDefaultGroupName()));
			if (XmppClient.logPrivacyTag) {
				logInfo(Loc.XMPP_CL, " Add user " + contact.getUid() + " to list "
						+ list.toString());
			}

			// if this is Google Talk and list is roster
			if (session.isGtalkEnabled() && list == UidList.MAIN) {
				sendSubscribeRequest(contact.getId());
			}
		}

		// Roster adds also request the contact's vCard, whichever branch dispatched the event.
		if (list == UidList.MAIN) {
			sendPresenceForJid(contact.getId());
		}

		if (session.isGtalkEnabled()) {
			onListAdd(list, contact);
		}

		// if not adding to DENY list & we have Google Talk, send appropriate Presence
		// packet
		if (list != UidList.DENY && session.isGtalkEnabled()) {
			PacketWrapper presencePacket = session.getPresence();
			presencePacket.setTo(contact.getId());
			session.getSession().sendPacket((Packet) presencePacket);
		}
	}

	/*
	 * Dispatch the add events of a roster item, its group first
	 */
	public void fireRosterUpdate(final UserList ul) {
		UserAdd u = (UserAdd) ul.getUser();
		addGroup(u.getList(), u.getGroup());
		addContactToList(u.getList(), u.getUser(), (Set<Group>) ul.getUsers());
	}

	/*
	 * Called after a user was added to a list
	 */
	protected abstract void onListAdd(UidList list, ContactEntry contact);

	/*
	 * Send subscribe presence packet
	 */
	private void sendSubscribeRequest(String jid) {
		// create a subscribe packet stanza
		PacketWrapper pp = new PacketWrapper(PacketWrapper.Type.subscribe);
		// The JID is recorded as pending after the subscribe is queued; handleSubscriptionRequest
		// checks this set to avoid adding the contact a second time.
		pp.setTo(jid);

		// send packet/stanza
		session.getSession().sendPacket((Packet) pp);
		// add jid to pending JIDs (added to roster but not subscribed yet)
		session.getPresenceListener().addPendingSubscriber(jid);
	}

	public abstract void handleContactListPush(final UserList plu);

	/*
	 * Dispatch UserRemovedEvent events, one per group or one for the default group
	 */
	public void removeContactFromGroup(UidList list, ContactEntry u, Set<Group> ugs) {
		// if we have a set of groups then fire a UserRemovedEvent for each
		// group
		if (ugs != null) {
			for (Group g : ugs) {
				session.handleEvent(new UserRemovedEvent(list, u.getUid(), g));
				if (XmppClient.logPrivacyTag) {
					logInfo(Loc.XMPP_CL, " Remove user " + u.getUid()
							+ " from group " + g + " list: " + list.toString());

				}
			}
		}

		// if we have no groups fire the event for the default group
		else {
			// Only this default-group path calls onListRemove; removals with an explicit group set
			// do not.
			session.handleEvent(new UserRemovedEvent(list, u.getUid(), session
					.getFactory().getDefaultGroupName()));

			if (session.isGtalkEnabled()) {
				onListRemove(list, u);
			}

			if (XmppClient.logPrivacyTag) {
				logInfo(Loc.XMPP_CL, " Remove user " + u.getUid()
						+ " from DEFAULT group " + list);
			}
		}

	}
	/*
	 * Called after a user was removed from a list
	 */
	protected abstract void onListRemove(UidList list, ContactEntry u);

	/*
	 * Send a roster packet/stanza with the new groups of a moved user.
	 */
	public void addContactsToRoster(final UserList userList) {

		// user that needs to be moved
		UserMove ua = (UserMove) userList.getUser();
		// get groups for a user to be moved to
		Set<Group> ug = userList.getUsers();

		// contact/user that will be moved to another group
		ContactEntry contact = ua.getUser();
		UidList list = ua.getList();

		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(Query.Type.SET);
		RosterPacket.Item itemToAdd = new RosterPacket.Item(contact.getId(), contact.getStatusText());

		// iterate over a list of the groups stored in the userList
		for (Group g : ug) {
			if (!g.isDefault()) {
				itemToAdd.addGroup(g.getName());
			}
		}

		rosterPacket.addItem(itemToAdd);

		PacketQueue packetQueue = session.getSession().createPacketQueue(
				new PacketIdFilter(rosterPacket.getPacketId()));

		// The result handler gets the source group, and the target group's id is set as its name
		// only when that group is not the default.
		Set<Group> gs = new HashSet<Group>();
		gs.add(ua.getGroup().getUid());
		PrivacyListResult listManager = new PrivacyListResult(list, contact, gs,
				4);

		Group mGroup = ua.getGroupTo().getUid();
		if (!mGroup.isDefault()) {
			listManager.setName(mGroup.getId());
		}

		// listen for the response to the roster packet
		packetQueue.setListener(new XmppPacketDispatcher(session, listManager));

		session.getSession().sendPacket(rosterPacket);
	}

	public void moveContactToGroup(UidList list, ContactEntry contact,
			Set<Group> ugs, String newGroupName) {

		// only the first group of the set is handled
		Group fromGroup = ugs.iterator().next();

		// A null target name means the move goes to the default group.
		if (newGroupName == null) {
			newGroupName = session.getFactory().getDefaultGroupName().getName();
		}

		UserMoved event = new UserMoved(list, contact.getUid(), fromGroup, session
				.getFactory().createGroupName(newGroupName));
		session.handleEvent(event);
		if (XmppClient.logPrivacyTag) {
			logInfo(Loc.XMPP_CL, " Moved user " + contact.getUid() + " to group "
					+ newGroupName);
		}
	}

	/*
	 * Remove the group. The server will not remove the group from the roster but here we can
	 * update the roster items to remove the group name.
	 */
	public void removeGroupContacts(final ResultMapEvent map) {

		// group to remove
		GroupRemoveEvent gre = (GroupRemoveEvent) map.getStatus();
		// The default group is refused before any packet is built, so nothing is sent.
		if (gre.getGroup().getUid().isDefault()) {
			if (XmppClient.logPrivacyTag) {
				logInfo(Loc.XMPP_CL, " Cannot remove default group!");
			}
			return;
		}

		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(Query.Type.SET);

		// one roster item per contact
		for (User user : (Set<User>) map.getValues().keySet()) {
			// The item has no name, and one roster packet carries every affected contact.
			RosterPacket.Item itemToAdd = new RosterPacket.Item(user.getId(), null);
			Set<Group> groups = (Set<Group>) map.getValues().get(user);

			// a contact with no groups left is removed from the roster
			if (groups.size() == 0) {
				itemToAdd.setSubscription(RosterPacket.Subscription.remove);
			} else {
				for (Group group : groups) {
					itemToAdd.addGroup(group.getId());
				}
			}

			rosterPacket.addItem(itemToAdd);
		}

		// listen for the response packets
		PacketQueue packetQueue = session.getSession().createPacketQueue(
				new PacketIdFilter(rosterPacket.getPacketId()));

		packetQueue.setListener(new XmppPacketDispatcher(session, new ListEntry(
				gre.getList(), gre.getGroup().getUid(), null, 1)));

		session.getSession().sendPacket(rosterPacket);
	}

	/*
	 * Send update when the group is renamed
	 */
	public void updateContactPermissions(final ResultMapEvent map) {
		GroupRenameEvent gre = (GroupRenameEvent) map.getStatus();
		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(Query.Type.SET);

		// Each contact is sent with the full group set from the map, which already holds the new
		// group.
		for (User user : (Set<User>) map.getValues().keySet()) {
			RosterPacket.Item itemToAdd = new RosterPacket.Item(user.getId(), null);
			Set<Group> groups = (Set<Group>) map.getValues().get(user);

			for (Group group : groups) {
				itemToAdd.addGroup(group.getId());
			}

			rosterPacket.addItem(itemToAdd);
		}

		// listen for the response packets
		PacketQueue packetQueue = session.getSession().createPacketQueue(
				new PacketIdFilter(rosterPacket.getPacketId()));

		// Unlike removal, the result handler here gets both the old and the new group.
		packetQueue.setListener(new XmppPacketDispatcher(session, new ListEntry(
				gre.getList(), gre.getGroup().getUid(), gre.getGroupNew().getUid(),
				2)));

		session.getSession().sendPacket(rosterPacket);
	}

	/*
	 * Send vCard query...
	 */
	public void sendPresenceToJid(UserChecksumEvent vce) {

		// assume vCard is for current session
		String jid = vce.getUser().getId();

		// A JID without "@" is taken to mean the own account, so the own JID is queried.
		if (jid.indexOf("@") == -1) {
			jid = session.getSession().getJid();
		}

		// create vCard
		VCard vCard = new VCard();

		// send vCard query
		vCard.requestVCard(session.getSession(), jid);
	}

	/*
	 * Send picture update via vCard
	 */
	public void sendStatusUpdate(PictureEvent pe) {
		// create packet to send with vCard updates
		VCard vCard = new VCard();

		// send vCard to server to update
		vCard.sendTo(session.getSession(), pe);
	}

	/*
	 * Send user details via vCard
	 */
	public void sendPresenceProbe(StatusDetails sd) {
		// create vCard
		VCard vCard = new VCard();

		// send details
		vCard.sendTo(session.getSession(), sd);
	}

	/*
	 * Handle Status updates
	 */
	public abstract void onStatusChange(StatusEvent statusEvent);

	/*
	 * Handle Presence subscription
	 */
	public void handleSubscriptionRequest(final RequestEvent subType) {

		// 1 = subscribed, 2 = unsubscribed, 3 = subscribe
		int requestType = subType.getType();
		PacketWrapper.Type type = null;

		switch (requestType) {

		case 1:
			type = PacketWrapper.Type.subscribed;
			break;

		case 2:
			type = PacketWrapper.Type.unsubscribed;
			break;

		case 3:
			type = PacketWrapper.Type.subscribe;
			break;

		default:
			break;
		}

		PacketWrapper preparedPacket = new PacketWrapper(type);

		// recipient
		preparedPacket.setTo(subType.getUser().getId());

		// send packet/stanza
		session.getSession().sendPacket((Packet) preparedPacket);

		// unless unsubscribing, add a contact that is not pending to the roster list
		if (requestType != 2
				&& !session.getPresenceListener().getPendingSubscribers().contains(subType.getUser().getId())) {
			// Grab the iMessage User...
			ContactEntry contact = session.getFactory().createContactEntry(subType.getUser());

			// Lets add a group...
			Group group = session.getFactory().getDefaultGroupName();

			// Lets grab a ContactId and send back an event
			ContactId idWrapper = session.getFactory().createContactId(group);

			// Create a set for the list of groups the user belongs to
			Set<Group> groups = new HashSet<Group>();
			// The contact goes to the roster in the default group only; processAddContact then
			// sends it as usual.
			groups.add(idWrapper.getUid());

			UserAdd userToAdd = new UserAdd(UidList.MAIN, contact, idWrapper);
			UserList uList = new UserList(userToAdd, groups);

			processAddContact(uList);
		}
	}

	/*
	 * Notify selected JID that a reply is composing
	 */
	public void sendChatStateNotification(final UserTo data) {
		if (XmppClient.logNotifyTag) {
			logWarn(Loc.XMPP_NTF, " Send notification type: " + data.getType() + " to " + data.getUser().getId());
		}

		// get user
		String jid = data.getUser().getId();
		ChatMessage message;
		// A null JID throws before any packet is built, so nothing is sent.
		if (jid != null) {
			message = new ChatMessage(jid, ChatMessage.Type.chat);
		} else {
			throw new IllegalArgumentException("Null user to send notification to " + data);
		}

		ChatState s = null;

		// Only codes 1 and 2 are accepted; any other code throws and no message is queued.
		switch (data.getType()) {
		case 1:
			s = ChatState.composing;
			break;

		case 2:
			s = ChatState.paused;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + data);
		}

		ChatStateExtension cse = new ChatStateExtension(s);
		message.addExtension(cse);

		session.getSession().sendPacket(message);
	}

	/*
	 * Send message to selected contact
	 */
	public void sendChatMessage(final MessageSentEvent messageSentEvent) {

		// Use jid of the recipient; without a domain use the own bare jid
		String jid = messageSentEvent.getUserTo().getId();

		// A recipient without "@" is sent to the own bare JID; for example "me@host/res" becomes
		// "me@host".
		if (jid.indexOf("@") == -1) {
			jid = session.getSession().getJid().split("/")[0];
		}

		// make sure parsing a domain is ok...
		XmppClient.checkDomain(jid, true);

		// create packet to send with chat message
		ChatMessage chat = new ChatMessage(jid);

		// The settings object must be an XhtmlBodyWriter, or this cast throws ClassCastException.
		XhtmlBodyWriter writer = (XhtmlBodyWriter) session.getSettings();
		Message mesPlain = null;
		try {
			mesPlain = writer.convertHtmlToPlain(messageSentEvent.getBody());
		} catch (EIMExceptionGeneric e) {
			logWarn(Loc.XMPP_CHAT, e.toString());
		}
		// set text for chat message in plain text
		chat.setBody(mesPlain != null ? mesPlain.getText() : messageSentEvent.getBody().getText());

		// set type of packet
		chat.setType(ChatMessage.Type.chat);

		// set the text of the chat in xhtml format
		if (messageSentEvent.getBody().getFormat().equals("html")) {
			XhtmlExtension xe = new XhtmlExtension();
			xe.setBody(messageSentEvent.getBody().getText());
			chat.addExtension(xe);
		}

		// send chat message
		session.getSession().sendPacket(chat);

		if (XmppClient.logChatTag) {
			logInfo(Loc.XMPP_CHAT, "Send: " + chat.toXml());
		}
	}

	/*
	 * process presence state by mapping to smack presence
	 */
	protected PacketWrapper.Show mapPresenceState(EIMState state) {
		// Any state not listed below returns null.
		PacketWrapper.Show mode = null;

		// map state
		if (state == EIMState.ONLINE) {
			mode = PacketWrapper.Show.available;

		} else if (state == EIMState.IDLE || state == EIMState.STEPPED_OUT
				|| state == EIMState.CUSTOM_AWAY || state == EIMState.BRB
				|| state == EIMState.ATLUNCH || state == EIMState.AWAY) {
			mode = PacketWrapper.Show.away;

		} else if (state == EIMState.OCCUPIED || state == EIMState.ONPHONE
				|| state == EIMState.BUSY || state == EIMState.DND) {
			mode = PacketWrapper.Show.dnd;

		} else if (state == EIMState.FREE_TO_CHAT) {
			mode = PacketWrapper.Show.chat;

		} else if (state == EIMState.NOT_AT_DESK || state == EIMState.NOT_AT_HOME
				|| state == EIMState.NOT_IN_OFFICE || state == EIMState.ON_VACATION
				|| state == EIMState.NA) {
			mode = PacketWrapper.Show.xa;
		}

		return mode;
	}

	protected void logInfo(Loc loc, String str) {
		// Each line is prefixed with this handler's debug string, so the concrete subclass shows
		// in the log.
		EIMLogger.getLogger().traceInfo(loc, DbgEx.toString(this) + str);
	}

	protected void logWarn(Loc loc, String str) {
		EIMLogger.getLogger().traceWarn(loc, DbgEx.toString(this) + str);
	}

	protected void logWarn(Loc loc, Throwable e) {
		EIMLogger.getLogger().traceWarn(loc, e);
	}

	public void renameGroup(UidList list, final Group oldGroup, final Group newId) {
		// Get the uid for the group
		ContactId idWrapper = session.getFactory().createContactId(newId);

		// Create the event and notify the model
		GroupRenamedEvent event = new GroupRenamedEvent(list, oldGroup, idWrapper);
		session.handleEvent(event);
		if (XmppClient.logPrivacyTag) {
			logInfo(Loc.XMPP_CL, "Renamed group " + oldGroup.getName() + " to "
					+ idWrapper.getId());
		}
	}

	public void removeGroup(UidList list, final Group group) {
		// Create the event and notify the model
		GroupRemovedEvent event = new GroupRemovedEvent(list, group);
		session.handleEvent(event);
		if (XmppClient.logPrivacyTag) {
			logInfo(Loc.XMPP_CL, " Removed group " + group.getId());
		}
	}

	public void addGroup(UidList list, final ContactId idWrapper) {
		// Create the event and notify the model
		GroupAdded event = new GroupAdded(list, idWrapper);
		session.handleEvent(event);
		if (XmppClient.logPrivacyTag) {
			logInfo(Loc.XMPP_CL, " Added group " + idWrapper.getId());
		}
	}

	public abstract void onGroupEvent(final PermitMode event);

	/*
	 * Reset roster
	 */
	public void resetRoster() {
		rosterManager.reset();
	}

	/*
	 * Process privacy list events. Operate on the privacy list item, list of JIDs, and add/remove
	 * flag
	 */
	public void handleRosterEvent(final GroupUserEvent g, final NamedGroup list) {
		// if adding a user...
		if (g instanceof UserAdd) {
			// if DENY SOME list...
			if (g.getList() == UidList.DENY) {
				// add user to DENY SOME list
				ContactEntry delta = g.getUser();
				// get items for DENY SOME list
				List<PrivacyItem> items = list.getItems();
				// assume the user is not in the list yet
				boolean add = false;
				// get JID to add
				String jid = delta.getId();
				// loop through items
				for (PrivacyItem item : items) {
					// if item is JID && JID equal to JID to add...
					if (jid.equals(item.getValue())) {
						// toggle add
						if (session.isGtalkEnabled()) {
							// A matching JID counts as already listed only with Google Talk
							// enabled; otherwise another item for the same JID is appended.
							add = true;
						}
					}
				}

				// if not in the list yet, then proceed with adding...
				if (!add) {
					// create privacy list item from existing JIDs
					PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid.getValue(), false, items
							.size() + 1);

					// set the JID for the item
					item.setValue(delta.getId());
					// add item to list of items
					items.add(item);
				}

				// The denied contact is sent an unavailable presence before the privacy list
				// update is sent.
				PacketWrapper presence = new PacketWrapper(PacketWrapper.Type.unavailable);
				presence.setTo(jid);
	            session.getSession().sendPacket((Packet) presence);

				// update PrivacyList
				session.getPrivacyManager().saveListItems(list.toString(), items,
						true, delta);

			} else if (g.getList() == UidList.PERMIT) {
				// add user to PERMIT SOME list
				ContactEntry delta = g.getUser();

				// get items for PERMIT SOME list
				List<PrivacyItem> items = list.getItems();

				// assume the user is not in the list yet
				boolean add = false;
				int len = 0;

				// get JID to add
				String jid = delta.getId();

				// A null item list is replaced by a new list that starts with one seed item, so
				// len stays 0 and the JID item gets order 1.
				if (items != null) {
					// loop through items
					for (PrivacyItem item : items) {
						// if item is JID && JID equal to JID to add...
						if (jid.equals(item.getValue())) {
							// toggle add
							if (session.isGtalkEnabled()) {
								add = true;
							}
						}
					}
					len = items.size();
				} else {
					items = new ArrayList<PrivacyItem>();
					items.add(new PrivacyItem(null, false, 5223));
				}

				// if not in the list yet, then proceed with adding...
				if (!add) {
					// create privacy list item from existing JIDs
					PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid.getValue(), true, len + 1);

					// set the JID for the item
					item.setValue(delta.getId());
					// add item to list of items
					items.add(item);
				}

				// update PrivacyList
				session.getPrivacyManager().saveListItems(list.toString(), items,
						true, delta);
			}
		} else if (g instanceof UserRemoveEvent) {
			// remove user from the list
			ContactEntry delta = g.getUser();

			// get items for the list
			List<PrivacyItem> items = list.getItems();

			// start from the last item
			int index = items.size() - 1;

			// loop through items
			while (index >= 0) {
				// get current item
				PrivacyItem item = items.get(index);

				// if JID is not null and equal to JID to remove then remove jID
				// from list
				if (item.getValue() != null && item.getValue().equals(delta.getId())) {
					items.remove(index);
				}
				--index;
			}

			// update privacy list with items
			session.getPrivacyManager().saveListItems(list.toString(), items,
					false, delta);

			// After removal from the list, the contact is sent a subscribed presence.
			PacketWrapper presence = new PacketWrapper(PacketWrapper.Type.subscribed);
			presence.setTo(delta.getId());
            session.getSession().sendPacket((Packet) presence);
		} else if (g == null) {
			if (list.toString().equals("Qnext Deny Some")) {
				// no events, so add the existing items of the list to the model

				for (PrivacyItem item : (List<PrivacyItem>) list.getItems()) {

					// Items without a name are skipped and never reach the model.
					if (item.getValue() == null) {
						continue;
					}

					User user = session.getFactory().createUsername(item.getValue());

					// Get the person's contact record...
					ContactEntry contact = session.getFactory().createContactEntry(user);

					// Lets add a group...
					Group group = session.getFactory().getDefaultGroupName();

					Set<Group> groups = new HashSet<Group>();
					groups.add(group);

					addContactToList(UidList.DENY, contact, groups);
				}
			} else if (list.toString().equals("Qnext Permit Some")) {
				// no events, so add the existing items of the list to the model

				for (PrivacyItem item : (List<PrivacyItem>) list.getItems()) {

					if (item.getValue() == null) {
						continue;
					}

					User user = session.getFactory().createUsername(item.getValue());

					// Get the person's contact record...
					ContactEntry contact = session.getFactory().createContactEntry(user);

					// Lets add a group...
					Group group = session.getFactory().getDefaultGroupName();

					Set<Group> groups = new HashSet<Group>();
					groups.add(group);

					addContactToList(UidList.PERMIT, contact, groups);
				}
			}
		}
	}

	/*
	 * Called when the session is ready.
	 */
	public abstract void onSessionReady();

	/*
	 * Request the vCard of the referenced user
	 */
	public void forwardPresence(final UserRef ur) {
		VCard vCard = new VCard();
		vCard.requestVCard(session.getSession(), ur.getUser().getId());
	}

	/*
	 * Map the privacy list name to the privacy mode code
	 */
	public void setPrivacyMode(String mode) {

		// Names are compared ignoring case; an unknown name leaves the previous mode unchanged.
		if (mode.equalsIgnoreCase("Qnext Deny All")) {
			this.privacyMode = 0;

		} else if (mode.equalsIgnoreCase("Qnext Deny Some")) {
			this.privacyMode = 3;

		} else if (mode.equalsIgnoreCase("Qnext Permit All")) {
			this.privacyMode = 1;

		} else if (mode.equalsIgnoreCase("Qnext Permit Some")) {
			this.privacyMode = 2;
		}
		// The model reads the mode the server keeps.
		if (this.privacyMode != -1)
			session.handleEvent(new PermitModeEvent(this.privacyMode));
	}

	/**
	 * Despite its name, this sends no presence; it only requests the contact's vCard.
	 */
	private void sendPresenceForJid(String jid) {
		VCard vCard = new VCard();

		vCard.requestVCard(session.getSession(), jid);
	}

	/*
	 * Send a roster item with the user's name, its groups and a "both" subscription
	 */
	public void sendRosterUpdate(UserDetailsEvent ud) {
		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(Query.Type.SET);
		RosterPacket.Item itemToAdd = new RosterPacket.Item(ud.getUser().getId(), ud.getDetails()
				.getAlias());
		// The server replaces the item whole, so it keeps its groups only if they are sent along.
		Set groups = session.getModelStore().getGroupsOf(ud.getUser());
		if (groups != null) {
			for (Object g : groups) {
				if (!((Group) g).isDefault())
					itemToAdd.addGroup(((Group) g).getName());
			}
		}
		itemToAdd.setSubscription(RosterPacket.Subscription.both);
		rosterPacket.addItem(itemToAdd);

		rosterPacket.setType(Query.Type.SET);

		// This filter matches any roster result by type and class, not by this packet's id.
		PacketQueue packetQueue = session.getSession().createPacketQueue(
				new AndFilter(new IqTypeFilter(Query.Type.SET), new PacketTypeFilter(
						RosterPacket.class)));

		packetQueue.setListener(new XmppPacketDispatcher(session, new EmptyResult()));

		session.getSession().sendPacket(rosterPacket);
	}
}

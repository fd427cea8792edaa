/*
 * Sorts incoming XMPP packets into roster updates, presence and subscription stanzas, and
 * one-to-one chat messages, and turns each into contact-list calls or events on the session. Until
 * the session's gtalk flag is on, chat messages and non-room presences are queued; when every item
 * of a roster packet has been handled, the flag is set and the queue is replayed through onPacket.
 * Two collections are shared across calls: the queue of postponed packets, and the set of bare ids
 * with an outstanding subscription. Roster items, presences and callers of addPendingSubscriber
 * all update that set. Group chat and muc#user messages are only logged as warnings here.
 */
package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.PresenceStatus;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.event.InAuthorizationEvent;
import com.zalrelix.eim.model.event.MessageEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserList;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.connection.PacketListener;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.DelayedPresence;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.MucUser;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.VCard;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketIdFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;
import com.zalrelix.eim.service.xmpp.connection.packet.Element2;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;
import com.zalrelix.eim.service.xmpp.connection.packet.RosterPacket;
import com.zalrelix.eim.service.xmpp.privacy.packet.PacketResult;
import com.zalrelix.eim.service.xmpp.util.DateParser;
import com.zalrelix.eim.service.xmpp.util.PresenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RosterListener implements PacketListener {
	private final XmppClient session;

	// packets held back until the roster has been synchronized
	private List pendingPackets = new ArrayList();

	// pending subscribers
	private Set pendingSubscribers = new HashSet();

	public RosterListener(final XmppClient session) {
		this.session = session;
	}

	/**
	 * Dispatches on the packet's class; a packet of any other class falls through every branch and
	 * is ignored.
	 */
	@Override
	public void onPacket(Packet packet) {

		// ignore packets coming from our own account
		if (packet.getFrom() != null
				&& this.session.isGtalkEnabled()
				&& this.session.getSession().getJid().split("/")[0]
						.equals(packet.getFrom().split("/")[0])) {

			// The comparison uses bare ids, the text before the first '/', so a packet from any
			// resource of our own account is dropped, but only once the gtalk flag is on. Before
			// that, such packets pass through.
			return;
		}

		if (packet instanceof RosterPacket) {
			// rosterPacket
			RosterPacket rosterPacket = (RosterPacket) packet;
			// Only the first item is inspected, so a SET must carry at least one item. An
			// error, or a SET whose first item has no status, only drops that user from the
			// pending subscribers.
			if (rosterPacket.getType() == Query.Type.ERROR
					|| (rosterPacket.getType() == Query.Type.SET && ((RosterPacket.Item) rosterPacket
							.getItems().iterator().next()).getItemStatus() == null)) {
				// getItemCount guards the ERROR case, which may carry no items; a SET reaching
				// this point has already had its first item read.
				if (rosterPacket.getItemCount() > 0
						&& this.pendingSubscribers
						.contains(((RosterPacket.Item) rosterPacket.getItems()
								.iterator().next()).getUser())) {
					this.pendingSubscribers
							.remove(((RosterPacket.Item) rosterPacket.getItems()
									.iterator().next()).getUser());
				}
				return;
			}
			if (XmppClient.logPacketTag) {
				this.logInfo(EIMLogger.Loc.XMPP_PACKET,
						" Receive RosterPacket: " + rosterPacket.getChildXml());
			}
			// Every other roster packet reaches handleRosterPacket, including SETs whose first
			// item has a status.
			this.handleRosterPacket(rosterPacket);
		} else if (packet instanceof PacketWrapper) {
			if (XmppClient.logPacketTag) {
				this.logInfo(
						EIMLogger.Loc.XMPP_PACKET,
						" Receive Presence from: " + packet.getFrom() + ": \n"
								+ packet.toXml());
			}
			// A presence with a MucUser extension is a room presence and is not passed to
			// handleSubscriptionPresence; every other presence is.
			Element2 mucUserElement = packet.getExtension("x",
					"http://jabber.org/protocol/muc#user");

			if (mucUserElement != null
					&& mucUserElement instanceof MucUser) {
				MucUser mucUser = (MucUser) mucUserElement;
			} else {
				this.handleSubscriptionPresence((PacketWrapper) packet);
			}
		} else if (packet instanceof ChatMessage) {
			// ChatMessage
			final ChatMessage chatMessage = (ChatMessage) packet;
			if (XmppClient.logPacketTag) {
				this.logInfo(EIMLogger.Loc.XMPP_PACKET,
						" Receive message:\n " + chatMessage.toXml());
			}
			// Messages carrying an error are dropped after the optional packet log.
			if (chatMessage.getError() != null) {
				return;
			}
			// handled by the conference listener
			if (chatMessage.getType() == ChatMessage.Type.groupchat) {
				this.logWarning(EIMLogger.Loc.XMPP, "groupchat must be handled in the conference listener  :\n "
						+ chatMessage.toXml());
			} else {
				final Element2 mucUserElement = packet.getExtension("x",
						"http://jabber.org/protocol/muc#user");
				if (mucUserElement != null
						&& mucUserElement instanceof MucUser) { 
					this.logWarning(EIMLogger.Loc.XMPP, "muc#user must be handled in the conference listener  :\n "
							+ chatMessage.toXml());
				} else if (chatMessage.getBody() == null) { // handle
					// chat state
					this.handleChatState(chatMessage);
				} else {
					this.handleChatMessage(chatMessage);
				}
			}
		}

	}

	/**
	 * handle chat state
	 * 
	 * @param chatMessage
	 */
	private void handleChatState(ChatMessage chatMessage) {
		// Each Extension child is matched by its element name, and the contact passed on is the
		// sender's bare id. "composing" starts typing; "", "paused" and "active" cancel it; other
		// names such as "inactive" are ignored. Several extensions each fire their own callback.
		for (Element2 part : chatMessage.getExtensions()) {
			if (part instanceof Extension) {
				String state = ((Extension) part).getElementName();
				if (state.equals("composing")) {
					session.getInfoHandler().onComposing(
							chatMessage.getFrom().split("/")[0],
							chatMessage.getPacketId());
				} else if (state.equals("") || state.equals("paused")
						|| state.equals("active")) {
					session.getInfoHandler().onComposingCancelled(
							chatMessage.getFrom().split("/")[0],
							chatMessage.getPacketId());
				}
			}
		}
	}

	/**
	 * handle chat message
	 * 
	 * @param chatMessage
	 */
	private void handleChatMessage(ChatMessage chatMessage) {
		// postpone chat message event until done synchronizing with sever
		if (!session.isGtalkEnabled()) {
			// A postponed message is later replayed through onPacket, so it passes the own-account
			// and type checks again.
			this.pendingPackets.add(chatMessage);
		} else {
			// The sender is cut to its bare id on the packet itself, so later readers of this
			// packet see the bare id too.
			chatMessage.setFrom(chatMessage.getFrom().split("/")[0]);
			Message message = null;
			String type = "plain";
			String body = chatMessage.getBody();

			XhtmlExtension xhtmlExtension = (XhtmlExtension) chatMessage
					.getExtension("http://jabber.org/protocol/xhtml-im");
			// The first XHTML body replaces the plain body. For example, body "hi" plus an XHTML
			// body yields a Message with the XHTML text and type "html".
			if (xhtmlExtension != null
					&& xhtmlExtension.getBodies().hasNext()) {
				body = (String) xhtmlExtension.getBodies().next();
				type = "html";
			}
			Extension delayExtension = (Extension) chatMessage
					.getExtension("jabber:x:delay");
			// A jabber:x:delay extension marks a message stored while the user was offline. Its
			// stamp attribute becomes the message date; without the extension the date stays null.
			boolean xoffline = delayExtension != null;
			Date xofflineDate = null;
			if (xoffline) {
				xofflineDate = DateParser.parse(delayExtension.getAttribute("stamp"));
			}
			message = new Message(body, xofflineDate, type);
			User contact = session.getFactory().createUsername(chatMessage.getFrom());

			MessageEvent messageEvent = new MessageEvent(message,
					contact, xoffline);
			session.handleEvent(messageEvent);
			if (XmppClient.logChatTag) {
				this.logInfo(EIMLogger.Loc.XMPP_CHAT, "Receive: " + messageEvent);
			}

		}
	}

	// builds the contact entry for a roster item
	private final ContactEntry toRosterItem(final RosterPacket.Item item) {
		// The roster item's user id is passed through unchanged, and its name becomes the
		// contact's alias.
		final User user = this.session.getFactory().createUsername(
				item.getUser());
		return this.session
				.getFactory()
				.createContactInGroup(user, UserDetails.alias(item.getName()));
	}

	/**
	 * handle RosterPacket
	 * 
	 * @param rosterPacket
	 */
	private void handleRosterPacket(RosterPacket rosterPacket) {
		// After sync, an empty roster packet is ignored. Before sync, an empty packet falls
		// through with handledItem 0 >= 0, which sets the flag and replays the queue.
		if (rosterPacket.getItemCount() == 0 && this.session.isGtalkEnabled()) {
			return;
		} // gtalk empty roster
		// The block-list packet is skipped entirely and never counts toward synchronization.
		if (rosterPacket.getPacketId().equals("GtalkBlockList")) {
			return;
		}// block list
		int handledItem = 0;
		for (final RosterPacket.Item item : (Collection<RosterPacket.Item>) rosterPacket.getItems()) {
			// An item is treated as removed when its subscription is "remove" or its google:roster
			// t attribute is "H". A t of "B" marks it as a block-list entry instead.
			boolean removeByExtension = item.getItemType()
					.equals(RosterPacket.Subscription.remove);
			boolean blockListUser = false;
			// check if the item is retrieved from block list
			final Extension googleRosterExtension = (Extension) item
					.getExtension("google:roster");
			if (googleRosterExtension != null) {
				// check for gtalk roster type
				final String type = googleRosterExtension.getAttribute("t");
				if ((type != null && type.equals("H"))) {
					removeByExtension = true;
				}
				if (type != null && type.equals("B")) {
					blockListUser = true;
				}
			}
			// Only the first pending item per user is recorded. A repeat skips the whole item via
			// continue without counting it. For example, in a 2-item packet whose first user is
			// already pending, handledItem ends at 1 < 2 and sync is not reached.
			if (item.getItemStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING
					&& !removeByExtension && !blockListUser) { // subscribe
				if (this.pendingSubscribers
						.contains(item.getUser())) {
					continue; // already request subscribe
				}
				this.pendingSubscribers.add(item.getUser());
			}

			// Without groups, the contact goes to MAIN under the default group before sync. After
			// sync, the gtalk branch chooses the action from the item's flags.
			if (item.getGroupNames().size() == 0) { // no group
				if (!this.session.isGtalkEnabled()) {// xmpp
					final ContactEntry rosterItem = this
							.toRosterItem(item);
					final Set groups = new HashSet();
					groups.add(this.session.getFactory().getDefaultGroupName());
					this.session.getStanzaHandler().addContactToList(
							UidList.MAIN, rosterItem,
							groups);
					handledItem++;
				} else { // gtalk
					final ContactEntry rosterItem = this
							.toRosterItem(item);
					final UidList type = UidList.MAIN;
					final Group group = this.session.getFactory()
							.getDefaultGroupName();
					final ContactId rosterGroupItem = this.session
							.getFactory().createContactId(group);
					final UserAdd rostreEntryAdded = new UserAdd(
							type, rosterItem, rosterGroupItem);
					final Set groups = new HashSet();
					groups.add(this.session.getFactory().getDefaultGroupName());

					final UserList rosterUpdateEvent = new UserList(
							rostreEntryAdded, groups);
					// The branches are tried in order: removal first, then a block-list entry goes
					// to DENY. Otherwise a subscription of "none" adds the contact directly, and
					// anything else fires the roster update event.
					if (removeByExtension) {// removed
						this.session.getStanzaHandler().removeContactFromGroup(type,
								rosterItem, null);
					} else if (blockListUser) { // user from the block list
						this.session.getStanzaHandler().addContactToList(
								UidList.DENY,
								rosterItem, null);
					} else {
						if (item.getItemType()
								.equals(RosterPacket.Subscription.none)) {
							this.session.getStanzaHandler().addContactToList(
									type, rosterItem, null);
						} else {
							this.session.getStanzaHandler().fireRosterUpdate(
									rosterUpdateEvent);
						}
					}
					handledItem++;

				}// end

			} else {
				// In the gtalk branch this set collects each group in turn, so the event built for
				// the n-th group carries groups 1..n.
				final Set groups = new HashSet();
				// Each group counts as one handled item, so an item in two groups adds 2 to
				// handledItem. For example, a 3-item packet where one item has two groups and
				// another is a skipped pending repeat still reaches 3 and syncs.
				for (String group : (Set<String>) item.getGroupNames()) {
					if (!this.session.isGtalkEnabled()) {// xmpp
						final ContactEntry rosterItem = this
								.toRosterItem(item);
						final Group groupItem = this.session
								.getFactory().createGroupName(group);
						final ContactId rosterGroupItem = this.session
								.getFactory().createContactId(
										groupItem);
						final Set groups1 = new HashSet();
						groups1.add(groupItem);

						// add group first
						this.session
								.getStanzaHandler()
								.addGroup(UidList.MAIN,
										rosterGroupItem);
						this.session.getStanzaHandler().addContactToList(
								UidList.MAIN, rosterItem,
								groups1);
						handledItem++;
					} else { // gtalk roster
						final ContactEntry rosterItem = this
								.toRosterItem(item);
						final Group groupItem = this.session
								.getFactory().createGroupName(group);
						final ContactId rosterGroupItem = this.session
								.getFactory().createContactId(
										groupItem);
						groups.add(groupItem);
						final UidList type = UidList.MAIN;
						final UserAdd rostreEntryAdded = new UserAdd(
								type, rosterItem, rosterGroupItem);
						final UserList rosterUpdateEvent = new UserList(
								rostreEntryAdded, groups);
						// Removal is given the groups gathered so far, not only the current one.
						if (removeByExtension) {// removed
							this.session.getStanzaHandler().removeContactFromGroup(type,
									rosterItem, groups);
						} else if (blockListUser) { // user from the block list
							this.session.getStanzaHandler().addContactToList(
									UidList.DENY,
									rosterItem, null);
						} else {
							if (item.getItemType()
									.equals(RosterPacket.Subscription.none)) {
								this.session.getStanzaHandler().addContactToList(
										UidList.MAIN,
										rosterItem, groups);
							} else {
								this.session.getStanzaHandler().fireRosterUpdate(
										rosterUpdateEvent);
							}
						}
						handledItem++;

					}

				}

			}
		}
		// once every item is handled the roster is in sync
		if (handledItem >= rosterPacket.getItemCount()) {
			// enable gtalk and replay the unprocessed packets
			this.session.setGtalkEnabled(true);
			// The flag is already on, so each replayed packet is processed rather than queued
			// again into the list being iterated. The list is cleared only after the loop.
			for (Packet p : (List<Packet>) this.pendingPackets) {
				this.onPacket(p);
			}
			this.pendingPackets.clear();
		}
	}

	/**
	 * handle subscription state roster item subscription event
	 * 
	 * @param presence
	 */
	private void handleSubscriptionPresence(PacketWrapper presence) {
		// Presences received before sync are queued in the same list as chat messages and replayed
		// in arrival order.
		if (!this.session.isGtalkEnabled()) { // postpone roster event
			this.pendingPackets.add(presence);
		} else {
			// All subscription bookkeeping below uses the bare id, while the status,
			// delayed-presence and caps steps use the full sender id.
			final String from = presence.getFrom().split("/")[0];

			final User contact = this.session.getFactory()
					.createUsername(from);

			if ((presence.getType())
					.equals(PacketWrapper.Type.subscribe)) {
				// user request
					final InAuthorizationEvent authorizationEvent = new InAuthorizationEvent(
							3, contact, null);
					this.session.handleEvent(authorizationEvent);
					if (XmppClient.logNotifyTag) {
						this.logInfo(EIMLogger.Loc.XMPP_NTF, " User " + from
								+ " requests authorization");
					}

				return;
			}

			if ((presence.getType())
					.equals(PacketWrapper.Type.unsubscribed)) {
				// user reject subscription
					final InAuthorizationEvent authorizationEvent = new InAuthorizationEvent(
							2, contact, null);
					this.session.handleEvent(authorizationEvent);
					if (XmppClient.logNotifyTag) {
						this.logInfo(EIMLogger.Loc.XMPP_NTF, " User " + from
								+ " rejects authorization");
					}

				// A rejection is answered by sending an unsubscribed presence back to the bare id,
				// and the user then leaves pendingSubscribers.
				PacketWrapper unsubscribed = new PacketWrapper(
						PacketWrapper.Type.unsubscribed);
				unsubscribed.setTo(from);
				this.session.getSession().sendPacket((Packet) unsubscribed);
				if (this.pendingSubscribers.contains(from)) {
					this.pendingSubscribers.remove(from);
				}
				return;
			}

			if ((presence.getType())
					.equals(PacketWrapper.Type.subscribed)) {
				// user authorize
				if (this.pendingSubscribers.contains(from)) {
					final InAuthorizationEvent authorizationEvent = new InAuthorizationEvent(
							1, contact, null);
					this.session.handleEvent(authorizationEvent);
					if (XmppClient.logNotifyTag) {
						this.logInfo(EIMLogger.Loc.XMPP_NTF, " User " + from
								+ " accepts authorization");
					}
				}
				return;
			}
			// process for online/offline status
				this.handlePresenceStatus(presence);

			// a vCard update notification means the avatar may have changed
			if (presence.getExtension("vcard-temp:x:update") != null) {
				// request for new avatar
				new VCard().requestVCard(this.session
						.getSession(), from);
			}

			// send the request and hand its reply to the dispatcher
			final DelayedPresence delayedPresence = new DelayedPresence();
			// The request goes to the full sender id. Its reply queue is created before sending so
			// that a reply with the matching packet id reaches the dispatcher, which receives the
			// original presence wrapped in a PacketResult.
			delayedPresence
					.setTo(presence.getFrom());
			this.session.getSession().createPacketQueue(new PacketIdFilter(delayedPresence.getPacketId()))
					.setListener(new XmppPacketDispatcher(this.session, new PacketResult(presence)));
			this.session.getSession().sendPacket(delayedPresence);

			final Extension capsExtension = (Extension) presence
					.getExtension("http://jabber.org/protocol/caps");
			boolean shareSupported = false;
			// Share support is recorded per full sender id. It is true only when the caps "ext"
			// attribute contains "share-v1", and false when the extension or attribute is absent.
			if (capsExtension != null) {
				final String exttribute = capsExtension.getAttribute("ext");
				if (exttribute != null) {
					shareSupported = exttribute.contains("share-v1");
				}
			}
			this.session.setResource(presence.getFrom(), shareSupported);
		}
	}

	/**
	 * handle for user presence
	 * 
	 * @param presence
	 */
	private void handlePresenceStatus(PacketWrapper presence) {
		String priorityStatus = null;
		// For an available presence, the mode's value is used when a mode is set, otherwise the
		// type's value. Any other type maps to unavailable and cancels transfers for the full
		// sender id.
		if (presence.getType() == PacketWrapper.Type.available) {
			if (presence.getMode() == null) {
				priorityStatus = presence.getType()
						.getValue();
			} else {
				priorityStatus = presence.getMode().getValue();
			}
		} else {
			priorityStatus = PacketWrapper.Type.unavailable
					.getValue();
			// clean permission cache for unavailable users
			this.session.getPermissionCacheOrCreate().cancelTransfers(
					presence.getFrom());
		}

		final EIMState userState = PresenceHelper
				.parseState(priorityStatus);

		// get status message
		String statusMessage = presence.getStatus();
		// A status text becomes a plain Message; without one the new state carries a null message.
		Message m = null;
		if (statusMessage != null) {
			m = new Message(statusMessage, "plain");
		}

		final PresenceStatus newState = new PresenceStatus(
				userState, m);
		final User contact = this.session.getFactory().createUsername(
				presence.getFrom().split("/")[0]);
		final UserStatus userStatusEvent = new UserStatus(contact,
				newState);
		this.session.handleEvent(userStatusEvent);

	}

	/**
	 * for log warning message
	 * 
	 * @param tag
	 * @param message
	 */
	private void logWarning(EIMLogger.Loc tag, String message) {
		// Both log helpers prefix the message with DbgEx.toString(this) for the listener instance.
		EIMLogger.getLogger().traceWarn(tag,
				DbgEx.toString(this) + message);
	}

	/**
	 * for log info message
	 * 
	 * @param tag
	 * @param message
	 */
	private void logInfo(EIMLogger.Loc tag, String message) {
		EIMLogger.getLogger().traceInfo(tag,
				DbgEx.toString(this) + message);
	}

	/**
	 * Records a bare id so that a later subscribed presence from it fires the acceptance event; a
	 * second call with the same id changes nothing.
	 */
	public synchronized void addPendingSubscriber(final String uid) {
		if (this.pendingSubscribers.contains(uid)) {
			return;
		}
		this.pendingSubscribers.add(uid);
	}

	/**
	 * Returns the listener's own set, so callers see later changes and can modify it directly.
	 */
	public Set getPendingSubscribers() {
		return this.pendingSubscribers;
	}

	/**
	 * Nulls both collections. Any later path that reads either field, such as queuing a packet or
	 * checking a subscriber, would hit a null reference.
	 */
	public void release() {
		this.pendingSubscribers = null;
		this.pendingPackets = null;
	}

}

/*
 * Interprets a response packet in the context of one pending request, described by the Result
 * handler given at construction. processPacket first schedules the inbound queue, then runs one
 * if/else-if chain. That chain logs errors, handles roster packets (by handler type), applies
 * privacy-list edits, completes or fails queries, or renames and removes groups, making changes
 * through the client's stanza handler. A separate check afterwards turns a DelayedPresence
 * answering a PacketResult into a published UserStatus and records the sender's resource and share
 * support. The handler's getKind code selects the action within each branch.
 */
package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.PresenceStatus;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.event.UserOperation;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.connection.PacketQueue;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.DelayedPresence;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.VCard;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;
import com.zalrelix.eim.service.xmpp.connection.packet.RosterPacket;
import com.zalrelix.eim.service.xmpp.privacy.packet.EmptyResult;
import com.zalrelix.eim.service.xmpp.privacy.packet.ListEntry;
import com.zalrelix.eim.service.xmpp.privacy.packet.PacketResult;
import com.zalrelix.eim.service.xmpp.privacy.packet.PrivacyListResult;
import com.zalrelix.eim.service.xmpp.privacy.packet.QueryResult;
import com.zalrelix.eim.service.xmpp.privacy.packet.Result;
import com.zalrelix.eim.service.xmpp.util.DateParser;
import com.zalrelix.eim.service.xmpp.util.PresenceHelper;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class XmppPacketDispatcher implements PacketProcessor {

	private XmppClient client;

	/**
	 * Fixed for the life of the instance, so every packet is read against the same pending
	 * operation.
	 */
	private Result handler;

	public XmppPacketDispatcher(XmppClient client, Result handler) {
		this.client = client;
		this.handler = handler;
	}

	/**
	 * Process incoming packets.
	 */
	@Override
	public void processPacket(Packet packet, PacketQueue xmppInQueue) {
		// The queue is scheduled before any handling, including for packets that are only logged.
		xmppInQueue.schedule();
		if (packet instanceof PacketWrapper) {
			logInfo(" EIMXmppCollectorListener(" + packet.getPacketId()
					+ ") received packet:\n " + packet.toXml());
		}
		if (XmppClient.logPacketTag)
			logInfo(" EIMXmppCollectorListener(" + packet.getPacketId()
					+ ") received packet:\n " + packet.toXml());
		// An error packet skips this whole else-if chain but can still reach the presence block
		// below, which is checked separately. An account without a vCard is answered with
		// item-not-found: that query completes with an empty vCard.
		if (packet.getError() != null && !(handler instanceof QueryResult
				&& "item-not-found".equals(packet.getError().getCondition()))) {
			// Any other error is only logged; no query failure or list change is triggered.
			logWarn(packet.toXml() + packet.getError());
		} else if (packet instanceof RosterPacket) {
			// Get roster Packet and process it
			RosterPacket roster = (RosterPacket) packet;
			// For a privacy-list handler with kind 2, the contact is first removed from its groups
			// and then added back to the MAIN list with the same JIDs; the add relies on following
			// the removal. Any other kind rebuilds contacts from the roster items instead.
			if (handler instanceof PrivacyListResult) {
				PrivacyListResult result = (PrivacyListResult) handler;
				if (result.getKind() == 2) {
					client
							.getStanzaHandler()
							.removeContactFromGroup(UidList.MAIN,
									result.getItem(), result.getJids());
					client
							.getStanzaHandler()
							.addContactToList(
									UidList.MAIN,
									result.getItem(), result.getJids());
				} else {
					Collection<RosterPacket.Item> items = (Collection<RosterPacket.Item>) roster.getItems();
					for (RosterPacket.Item entry : items) {
						User user = client.getFactory().createUsername(entry.getUser());

						ContactEntry item = client.getFactory().createContactEntry(user);
						Group group = client.getFactory().getDefaultGroupName();
						Set<Group> groups = new HashSet<Group>();
						groups.add(group);

						// Only items whose google:roster extension has t equal to "B" are added,
						// each into the default group. Items without the extension or with another
						// value are skipped.
						Extension payload = (Extension) entry.getExtension("google:roster");

						String transport = null;

						if (payload != null) {
							transport = payload.getAttribute("t");
						}
						if (transport != null) {
							if (transport.equals("B")) {
								client.getStanzaHandler().addContactToList(
										UidList.MAIN, item, groups);
							}
						}
					}
				}
			} else {
				// With an EmptyResult, each roster item becomes a UserOperation carrying its alias
				// instead of a list change.
				if (handler instanceof EmptyResult) {
					Collection<RosterPacket.Item> items = (Collection<RosterPacket.Item>) roster.getItems();
					for (RosterPacket.Item entry : items) {
						User user = client.getFactory().createUsername(entry.getUser());
						UserDetails name = UserDetails.alias(entry.getName());
						client.handleEvent(new UserOperation(user, name, 2));
					}
				} else {
					Collection<RosterPacket.Item> items = (Collection<RosterPacket.Item>) roster.getItems();
					for (RosterPacket.Item entry : items) {
						User user = client.getFactory().createUsername(entry.getUser());
						UserDetails name = UserDetails.alias(entry.getName());

						// Unlike the privacy-list path, this contact is created with the item's
						// name as alias.
						ContactEntry item = client.getFactory().createContactInGroup(user,
								name);
						Group group = client.getFactory().getDefaultGroupName();
						Set<Group> groups = new HashSet<Group>();
						groups.add(group);

						Extension payload = (Extension) entry.getExtension("google:roster");

						String transport = null;

						if (payload != null) {
							transport = payload.getAttribute("t");
						}
						if (transport != null) {
							if (transport.equals("B")) {
								client.getStanzaHandler().addContactToList(
										UidList.MAIN, item, groups);
							}
						}
					}
				}
			}

		}

		else if (handler instanceof PrivacyListResult) {
			// Privacy list result
			PrivacyListResult result = (PrivacyListResult) handler;
			UidList action = result.getAction();
			ContactEntry item = result.getItem();
			Set jids = result.getJids();

			// Kind 1 adds, 2 removes and 4 moves the contact to the group named by the result; any
			// other kind does nothing.
			if (result.getKind() == 1) {

				client.getStanzaHandler().addContactToList(action, item, jids);
			} else if (result.getKind() == 2) {
				client.getStanzaHandler().removeContactFromGroup(action, item, jids);
			} else if (result.getKind() == 4) {
				String name = result.getName();
				client.getStanzaHandler().moveContactToGroup(action, item, jids, name);
			}

		}

		else if (handler instanceof QueryResult) {
			// Query result
			QueryResult result = (QueryResult) handler;
			if (result.getKind() == 1) {

				VCard vCard;
				// A non-VCard packet, such as the admitted item-not-found error, is replaced by an
				// empty VCard, so the query completes with no data instead of failing.
				if (packet instanceof VCard) {
					vCard = (VCard) packet;
				} else
					vCard = new VCard();
				if (vCard.getPhoto() == null)
					logInfo(" VCard from " + result.getName()
							+ " doesn't contain avatar!");

				result.getQuery().copyFrom(vCard);
				// Set after copyFrom, so the stored name comes from the result rather than from
				// the vCard.
				result.getQuery().setName(result.getName());

				client.queryCompleted(result.getQuery(), result
						.getPayload());
			} else if (result.getKind() == 2) {
				// Kind 2 reports the query as failed without reading the packet.
				client.queryFailed(result.getQuery());
			}
		}

		else if (handler instanceof ListEntry) {
			// Specific list entry
			ListEntry result = (ListEntry) handler;
			// Kind 2 renames source to target, kind 1 removes source; other kinds do nothing.
			if (result.getKind() == 2) {

				client.getStanzaHandler().renameGroup(result.getAction(),
						result.getSource(), result.getTarget());
			} else if (result.getKind() == 1) {
				client.getStanzaHandler().removeGroup(result.getAction(),
						result.getSource());
			}
		}

		// Runs independently of the chain above, even after an error was logged.
		if (handler instanceof PacketResult
				&& packet instanceof DelayedPresence) {
			// Packet with presence
			DelayedPresence ds = (DelayedPresence) packet;
			// Presence details come from the handler's packet, while idle time and the resource
			// check use the incoming packet.
			PacketWrapper presPacket = ((PacketResult) handler)
					.getPacket();

			if (XmppClient.logPacketTag)
				logInfo(presPacket.toXml());

			// Set user with state according to packet

			String statusString;
			// Available without a show value maps to the type's value; with one it maps to the
			// mode value. Every other type counts as unavailable and also cancels pending
			// transfers for that full sender address.
			if (presPacket.getType() == PacketWrapper.Type.available) {
				if (presPacket.getMode() == null) {
					// 1. No show status, e.g. logged in.
					statusString = presPacket.getType().getValue();
				} else {
					// 2. Show status
					statusString = presPacket.getMode().getValue();
				}
			} else {
				statusString = PacketWrapper.Type.unavailable.getValue();

				// Remove saved permission settings
				client.getPermissionCacheOrCreate().cancelTransfers(
						presPacket.getFrom());
			}

			EIMState state = PresenceHelper.parseState(statusString);

			// Check if there's time stamp in the packet
			Date date = null;
			Extension timestamp = (Extension) presPacket
					.getExtension("jabber:x:delay");

			// A delay stamp takes precedence. Only without one is idle time used: for example,
			// idle 60000 gives a date one minute before now and forces the state to IDLE,
			// overriding the parsed state.
			if (timestamp != null) {
				date = DateParser.parse(timestamp.getAttribute("stamp"));
			} else {
				// Looking for idle
				long idle = ds.getIdleTime();
				if (idle > 0) {
					date = new Date(System.currentTimeMillis() - idle);
					state = EIMState.IDLE;
				}
			}

			// A missing status text gives a null message rather than an empty one.
			String content = presPacket.getStatus();
			PresenceStatus status = new PresenceStatus(state,
					(content == null) ? null : new Message(content,
							"plain"), null, null, date);

			// Publish the user presence status
			User user = client.getFactory().createUsername(
					presPacket.getFrom().split("/")[0]);

			// The user is built from the bare JID, so all resources of one account report to the
			// same user.
			UserStatus userStatus = new UserStatus(user, status);
			client.handleEvent(userStatus);

			if (XmppClient.logPrivacyTag)
				logInfo(" Status change for user " + presPacket.getFrom()
						+ " to " + presPacket.getType() + " "
						+ presPacket.getStatus());

			// Entity capabilities tell whether the sender supports sharing.

			Extension cParams = (Extension) presPacket
					.getExtension("http://jabber.org/protocol/caps");

			// Share support is true only when the caps ext attribute contains "share-v1".
			boolean shareSupport = false;
			if (cParams != null) {
				final String ext = cParams.getAttribute("ext");
				if (ext != null) {
					shareSupport = ext.contains("share-v1");
				}
			}

			// Only a full JID with a resource is recorded; a bare sender address is skipped.
			if (packet.getFrom() != null
					&& packet.getFrom()
							.indexOf("/") != -1) {

				client.setResource(packet.getFrom(),
						shareSupport);
			}
		}
	}

	private void logWarn(String data) {
		final EIMLogger logger = EIMLogger.getLogger();
		logger.traceWarn(EIMLogger.Loc.XMPP_PACKET, data);
	}

	private void logInfo(String data) {
		final EIMLogger logger = EIMLogger.getLogger();
		logger.traceInfo(EIMLogger.Loc.XMPP_PACKET, data);
	}
}

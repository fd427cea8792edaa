/*
 * Watches packets for a muc#user extension and turns it into at most one ConferenceEvent per
 * packet. handleMucPresence checks the child elements in a fixed order: invite, decline, destroy,
 * item, then status. Only the first one present is acted on, so a packet carrying both an invite
 * and an item is treated as an invitation. Each branch either builds an event or logs and returns.
 * The single handleEvent call at the end publishes whatever event was built, and the status branch
 * publishes nothing.
 */
package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceEvent;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.model.conference.ConferenceInviteEvent;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.conference.ConferenceSystemFailedEvent;
import com.zalrelix.eim.model.conference.PropertyBag;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.connection.PacketListener;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.MucUser;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;
import com.zalrelix.eim.service.xmpp.connection.packet.Element2;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;
import com.zalrelix.eim.service.xmpp.util.DateParser;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * PacketListener that listens to Conference-related messages and publishes
 * properly formatted ConferenceEvent
 * 
 * Handle MUC Invitations, MUC Declines, MUC Destroy operations and MUC
 * presence.
 */

public class MucPresenceHandler implements PacketListener {

	/**
	 * Supplies the user factory and our own identity for the nickname comparison, and receives the
	 * built event.
	 */
	private final XmppClient client;

	public MucPresenceHandler(XmppClient client) {
		this.client = client;
	}

	@Override
	public void onPacket(Packet packet) {
		// Check if packet contains extension "http://jabber.org/protocol/muc#user".
		Element2 elem = packet.getExtension("x",
				"http://jabber.org/protocol/muc#user");
		// Packets without a MucUser extension are ignored without logging.
		if (elem != null && elem instanceof MucUser) {
			handleMucPresence((MucUser) elem, packet);
		}

	}

	/**
	 * Handle MUC invites, declines, destroy and presence.
	 */
	private void handleMucPresence(MucUser user, Packet message) {
		// The password is read up front but only used by the invitation branch, where it is stored
		// under "Pass.Hash.Key".
		String password = user.getPassword();
		ConferenceEvent ev = null;

		// For an invitation the packet's sender is taken as the room address and becomes the
		// conference id.
		if (user.getInvite() != null) {
			// This packet is INVITATION to Conference
			String ourJid = message.getFrom();

			// Get room
			ConferenceId id = new ConferenceId(ourJid);
			String inviter;
			String text;
			// An invitation error is turned into a failure event whose text is the condition, a
			// newline, then the error text or a fixed fallback sentence. For example, condition
			// "forbidden" with no error text gives "forbidden\nThe recipient or server does not
			// allow…". With no condition the text starts with the newline.
			if (message.getError() != null) {
				text = "";
				if (message.getError().getCondition() != null)
					text = message.getError().getCondition();
				String date = "";
				if (message.getError().getText() != null) {
					date = message.getError().getText();
					text = text + "\n" + date;
				} else {
					date = "The recipient or server does not allow any entity to perform the action.";
					text = text + "\n" + date;
				}
				Message msg = new Message(text, "plain");
				ev = new ConferenceSystemFailedEvent(id, 0, msg);

				logWarn("Invite error " + message.getError(), null);
			} else {
				inviter = user.getInvite().getFrom();
				text = user.getInvite().getReason();

				// Build info
				Map<String, String> map = new TreeMap<String, String>();
				// A TreeMap keeps the keys sorted. The bag holds the inviter, the room address as
				// title and, when given, the password.
				map.put("UserInviter", inviter);
				map.put("Title", ourJid);
				if (password != null)
					map.put("Pass.Hash.Key", password);
				PropertyBag info = new PropertyBag(map);

				Message invitationMessage = null;
				// A missing reason leaves the invitation message null rather than empty.
				if (null != text) {
					invitationMessage = new Message(text, "plain");
				}

				String inviterJid = inviter;
				// Keeps only the part before the first "@", so "user@host/res" gives "user". An
				// inviter without "@" is used whole.
				String inviterName = (inviterJid.split("@"))[0];
				User inviterUser = client.getFactory().createUsername(inviterName);
				ev = new ConferenceInviteEvent(id, info, inviterUser, null,
						invitationMessage);
			}
		} else if (user.getDecline() != null) {
			// This packet is DECLINE from room occupant

			if (message.getError() != null) {
				// This packet is ERROR with MUC
				logWarn("Decline error " + message.getError(), null);
				// A decline error is only logged; no event is published.
				return;
			}

			String inviterFullJid = user.getDecline().getFrom();
			String inviterStatus = user.getDecline().getReason();

			Message msg = new Message(inviterStatus, "plain");
			// Strips the resource, so "user@host/res" becomes "user@host". Unlike the invitation
			// branch, this keeps the domain.
			final String inviterUserJid = inviterFullJid.split("/")[0];
			User inviter = client.getFactory().createUsername(inviterUserJid);
			// Get room
			String room = message.getFrom();
			ConferenceId id = new ConferenceId(room);
			ConferenceStatus decline = new ConferenceStatus(id, inviter,
					EIMStatusConference.Rejected, msg);
			ev = decline;
		} else if (user.getDestroy() != null) {
			// This packet is DESTROY with Conference
			// We need to disconnect from given room

			if (message.getError() != null) {
				// This packet is ERROR with MUC
				logWarn("Destroy error " + message.getError().getText(), null);
				// A destroy error is only logged and does not disconnect us from the room.
				return;
			}

			String reason = user.getDestroy().getReason();
			String jid = user.getDestroy().getJid();
			// Get room
			String ourJid = message.getFrom();
			// The room named in the packet's sender is reported as closed by the host.
			ConferenceId id = new ConferenceId(ourJid);
			ev = new ConferenceDisconnectEvent(id,
					EIMReasonConference.DISCONNECT_ON_HOST_CLOSED);
		} else if (user.getItem() != null) {
			// This packet is PRESENCE in MUC
			// Build a proper ConferenceStatus and send it to Conference
			// controller

			String roomJid = message.getFrom();

			// An occupant presence comes from "room/nick". Limit 2 keeps any later slashes in the
			// nickname, and a sender without a slash is logged and dropped.
			String[] jids = roomJid.split("/", 2);
			if (jids == null || jids.length != 2) {

				logWarn("Can not obtain room name from : " + roomJid, null);
				return;
			}

			String room = jids[0];
			String nickName = jids[1];
			// True only when the identity, its id and the nickname all match. If the identity or
			// its id is null, our own presence is treated like any other occupant's.
			boolean ourNick = (client.getIdentity() == null
					|| client.getIdentity().getId() == null || !client
					.getIdentity().getId().equals(nickName)) ? false : true;

			// The occupant is built straight from the nickname, not through the factory, so it
			// carries no domain.
			User fromUser = new User(nickName);
			// Get room
			ConferenceId id = new ConferenceId(room);
			PacketWrapper packet = (PacketWrapper) message;

			// Another occupant becoming available is reported as Connected. Our own available
			// presence falls through to the final else and is only logged.
			if (packet.getType() == PacketWrapper.Type.available
					&& !ourNick) {
				// Our own presence is not reported as a member status
				ConferenceStatus status = new ConferenceStatus(id, fromUser,
						EIMStatusConference.Connected, null);
				ev = status;
			}
			else if (packet.getType() == PacketWrapper.Type.unavailable) {
				// Our own nickname leaving means we left the room, which is a deliberate
				// disconnect rather than a member status.
				if (ourNick) {
					ConferenceDisconnectEvent disc = new ConferenceDisconnectEvent(
							id, EIMReasonConference.DISCONNECT_ON_PURPOSE);
					ev = disc;
				} else {
					// Someone left the room, trigger status for that user
					ConferenceStatus status = new ConferenceStatus(id,
							fromUser, EIMStatusConference.Disconnected, null);
					ev = status;
				}
			} else {
				// Presence types other than available and unavailable are logged at info level and
				// publish nothing.
				logInfo("Received unhadled Presence=" + user.getItem().getRole()
						+ "\ttype=" + packet.getType());
			}
		} else if (user.getStatus() != null) {
			// Nothing to publish
		}
		// The only publish point; branches that built nothing leave ev null.
		if (ev != null)
			client.handleEvent(ev);

	}

	private static Message parseMessage(ChatMessage message) {
		// Refill sender with bare JID
		message.setFrom(message.getFrom().split("/")[0]);

		String type;
		String body;

		type = "plain";
		body = message.getBody();

		// Extract XHTML data
		XhtmlExtension ext = (XhtmlExtension) message
				.getExtension("http://jabber.org/protocol/xhtml-im");
		if (ext != null && ext.getBodies().hasNext()) {
			body = (String) ext.getBodies().next();
			type = "html";
		}

		// Extract timestamp
		Extension timestamp = (Extension) message
				.getExtension("jabber:x:delay");
		boolean delay = (timestamp != null);
		Date date = null;
		if (delay) {
			date = DateParser.parse(timestamp.getAttribute("stamp"));
		}

		final Message msg = new Message(body, date, type);
		return msg;
	}

	private void logInfo(String data) {
		EIMLogger.getLogger().traceInfo(EIMLogger.Loc.XMPP_GTC,
				DbgEx.toString(this) + data);
	}

	private void logWarn(String data, Throwable cause) {
		final EIMLogger logger = EIMLogger.getLogger();
		logger.traceWarn(EIMLogger.Loc.XMPP_GTC, data, cause);
	}

}

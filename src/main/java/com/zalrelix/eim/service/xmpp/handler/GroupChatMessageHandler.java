/*
 * Turns incoming group chat messages into conference events. onPacket accepts only ChatMessage
 * packets: it logs error messages and any other packet, and passes messages of type groupchat to
 * handleGroupChat. handleGroupChat splits the sender into room and nickname, picks the text from
 * the XHTML-IM body if there is one and otherwise from the plain body, and reads a delay stamp if
 * present. It then publishes a ConferenceMessageEvent through XmppClient.handleEvent. The handler
 * keeps no state between packets.
 */
package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.model.conference.ConferenceMessageEvent;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.connection.PacketListener;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.util.DateParser;

import java.util.Date;

/**
 * Used to process only Group Chat messages
 */

public class GroupChatMessageHandler implements PacketListener {

	/**
	 * Used both as the factory for User objects and as the sink for the published event.
	 */
	private final XmppClient xmppClient;

	public GroupChatMessageHandler(XmppClient xmppClient) {
		this.xmppClient = xmppClient;
	}

	@Override
	public void onPacket(Packet packet) {

		if (packet instanceof ChatMessage) {
			ChatMessage message = (ChatMessage) packet;

			if (XmppClient.logPacketTag)
				logInfo(" Receive message:\n " + message.toXml());

			// Report error type message to the log
			if (message.getError() != null) {
				// The error check comes before the type check, so an error message of type
				// groupchat never becomes an event.
				logWarn("Error message is received=" + message.getError(), null);
				return;
			}

			// Only this type of messages is processed here.
			if (message.getType() == ChatMessage.Type.groupchat) {
				// Messages of any other type, such as one-to-one chat, fall through with no log
				// and no event.
				handleGroupChat(message);
			}
		} else {
			logWarn("Unhandled packet " + packet, null);

		}

	}

	/**
	 * The sender is split at the first "/" into two parts, room and nickname. A bare room address
	 * gives a different count, and the message is dropped.
	 */
	private void handleGroupChat(ChatMessage message) {
		String from = message.getFrom();
		// With limit 2 only the first slash splits, so "room@conf/nick/x" gives room "room@conf"
		// and nickname "nick/x".
		String[] jids = from.split("/", 2);

		if (jids == null || jids.length != 2) {
			logWarn("can not handle the message from=" + message.toXml()
					+ "\nfrom " + from, null);
			return;
		}

		String room = jids[0];// Get room ID
		String participant = jids[1];// Get member ID
		String msgType = "plain";

		String xmlMessage = message.getBody();
		XhtmlExtension ext = (XhtmlExtension) message
				.getExtension("http://jabber.org/protocol/xhtml-im");

		// Only the first XHTML body is used; when present it replaces the plain body, so the
		// message carries a single text plus its type.
		if (ext != null && ext.getBodies().hasNext()) {
			xmlMessage = (String) ext.getBodies().next();
			msgType = "html";
		}

		Extension timestamp = (Extension) message
				.getExtension("jabber:x:delay");
		// Only delayed-delivery messages get a date; a live message passes a null date to Message.
		boolean delay = (timestamp != null);
		Date date = null;
		if (delay) {
			date = DateParser.parse(timestamp.getAttribute("stamp"));

		}

		Message msg = new Message(xmlMessage, date, msgType);
		ConferenceId id = new ConferenceId(room);
		// The nickname part, not the full occupant address, is turned into the User.
		User user = xmppClient.getFactory().createUsername(participant);
		ConferenceMessageEvent ev = new ConferenceMessageEvent(id, msg, user);
		xmppClient.handleEvent(ev);

	}

	private void logInfo(String data) {
		EIMLogger.getLogger().traceInfo(EIMLogger.Loc.XMPP_GTC,
				DbgEx.toString(this) + data);
	}

	private void logWarn(String data, Throwable cause) {
		final EIMLogger logger = EIMLogger.getLogger();
		logger.traceWarn(EIMLogger.Loc.XMPP_GTC,
				DbgEx.toString(this) + data, cause);
	}
}

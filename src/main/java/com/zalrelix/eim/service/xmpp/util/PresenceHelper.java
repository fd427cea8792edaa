/*
 * Helpers for outgoing chat text and presence modes. One fills a chat packet with a plain-text
 * body and, for HTML messages, an XHTML extension holding the original text; the other maps a
 * presence mode string to a model state.
 */
package com.zalrelix.eim.service.xmpp.util;

import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.exception.EIMExceptionGeneric;
import com.zalrelix.eim.service.xmpp.XhtmlBodyWriter;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;

public class PresenceHelper {

	public static void replyToRequest(XhtmlBodyWriter xhtmlModel, ChatMessage outPacket, Message message) {
		Message body;
		try {
			// If conversion to plain text fails, the original message's text is sent as the body.
			body = xhtmlModel.convertHtmlToPlain(message);
		} catch (EIMExceptionGeneric ex) {
			body = message;
		}
		outPacket.setBody(body.getText());
		if (message.getFormat().equals("html")) {
			XhtmlExtension xhtmlExt = new XhtmlExtension();
			xhtmlExt.setBody(message.getText());
			outPacket.addExtension(xhtmlExt);
		}
	}

	public static EIMState parseState(String mode) {
		EIMState state = null;
		// A missing mode counts as available, and an unrecognised mode returns null.
		if (mode == null || mode.equals("available")) {
			state = EIMState.ONLINE;
		} else if (mode.equals("away")) {
			state = EIMState.AWAY;
		} else if (mode.equals("dnd")) {
			state = EIMState.DND;
		} else if (mode.equals("chat")) {
			state = EIMState.FREE_TO_CHAT;
		} else if (mode.equals("xa")) {
			state = EIMState.NA;
		} else if (mode.equals("unavailable")) {
			state = EIMState.OFFLINE;
		}
		return state;
	}
}

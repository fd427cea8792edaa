/*
 * One no-op class implementing all six listener interfaces, so a single subclass can override any
 * mix of their callbacks and be passed wherever any of those interfaces is accepted. Every body is
 * empty. onMessage exists twice as overloads, one from SessionListener taking a ContactEntry and
 * one from ActivityListener taking a ProfileMessage, so an override must use the parameter type of
 * the event it wants.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactGroup;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionContext;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.message.ActiveMailNotification;
import com.zalrelix.eim.service.message.Announcement;
import com.zalrelix.eim.service.message.Command;
import com.zalrelix.eim.service.message.Event;
import com.zalrelix.eim.service.message.InitialEmailNotification;
import com.zalrelix.eim.service.message.Ping;
import com.zalrelix.eim.service.message.ProfileMessage;
import com.zalrelix.eim.service.message.Reply;
import com.zalrelix.eim.service.message.Update;
import com.zalrelix.eim.service.msnslp.session.P2PMessage;

public class CompositeListener implements SessionListener, ActivityListener,
		ErrorListener, MessageListener, StatusListener, TransferListener {
	/**
	 * SessionListener callbacks run from here through onStatusText.
	 */
	public void onFlag(SessionHandler sess, boolean forward) {
	}

	public void onClose(SessionHandler sess) {
	}

	public void onOpen(SessionHandler sess) {
	}

	public void onMessage(SessionHandler sess, ContactEntry user) {
	}

	public void onMessageSent(SessionHandler sess, ContactEntry user) {
	}

	public void onTimeout(SessionHandler sess) {
	}

	public void onStart(SessionHandler sess) {
	}

	public void onText(SessionHandler sess, ContactEntry user, String text) {
	}

	public void onRequest(SessionHandler sess, ContactEntry user) {
	}

	public void onSendData(SessionHandler sess, ContactEntry dest,
			ContactGroup group, ContactListType list) {
	}

	public void onData(SessionHandler sess, ContactEntry contact,
			ContactGroup group, ContactListType list) {
	}

	public void onStatus(SessionHandler sess, ContactGroup group) {
	}

	public void onStatusUpdate(SessionHandler sess, ContactGroup group) {
	}

	/**
	 * The String parameter is named onString here and text in SessionListener; overriding ignores
	 * parameter names.
	 */
	public void onStatusText(SessionHandler sess, ContactGroup sender,
			String onString) {
	}

	/**
	 * ActivityListener callbacks, including the ProfileMessage overload of onMessage, run from
	 * here through onNotification.
	 */
	public void onAnnouncement(Session session, Announcement announcement, ContactEntry user) {
	}

	public void onEventE(Session session, Event event, ContactEntry user) {
	}

	public void onStringEvent(String first, String second, String third,
			ContactEntry user) {
	}

	/**
	 * Distinct from the SessionListener onMessage above only by the type of its second parameter.
	 */
	public void onMessage(SessionHandler sess, ProfileMessage message) {
	}

	public void onUpdate(Session session, Update update, ContactEntry user) {
	}

	public void onCommand(Session session, Command command, ContactEntry user) {
	}

	public void onNotification(Session session, P2PMessage message, ContactEntry user) {
	}

	/**
	 * ErrorListener callbacks: onError, onConnect and onCode.
	 */
	public void onError(SessionHandler sess, Throwable cause) {
	}

	public void onConnect(SessionHandler sess) {
	}

	public void onCode(SessionHandler sess, int code) {
	}

	/**
	 * MessageListener callbacks, the whole-session and per-contact begin and end pairs.
	 */
	public void onEnd(Session session) {
	}

	public void onBegin(Session session) {
	}

	public void onBeginWith(Session session, ContactEntry user) {
	}

	public void onEndWith(Session session, ContactEntry user) {

	}

	/**
	 * StatusListener callbacks, each given only a SessionContext.
	 */
	public void onIf(SessionContext context) {
	}

	public void onDo(SessionContext context) {
	}

	public void onAlert(SessionContext context) {
	}

	public void onFor(SessionContext context) {
	}

	/**
	 * TransferListener callbacks, each with the SessionHandler, a typed message and the
	 * ContactEntry.
	 */
	public void onJoin(SessionHandler sess, InitialEmailNotification message,
			ContactEntry user) {
	}

	public void onPing(SessionHandler sess, Ping message, ContactEntry user) {
	}

	public void onLeave(SessionHandler sess, ActiveMailNotification message,
			ContactEntry user) {
	}

	public void onReply(SessionHandler sess, Reply message, ContactEntry user) {
	}

}

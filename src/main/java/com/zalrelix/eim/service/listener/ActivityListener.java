/*
 * Callbacks for activity events. Most take the Session, the event object and the ContactEntry
 * involved; onMessage takes a SessionHandler and a ProfileMessage, and onStringEvent takes three
 * plain strings with no session.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.message.Announcement;
import com.zalrelix.eim.service.message.Command;
import com.zalrelix.eim.service.message.Event;
import com.zalrelix.eim.service.message.ProfileMessage;
import com.zalrelix.eim.service.message.Update;
import com.zalrelix.eim.service.msnslp.session.P2PMessage;

/**
 * Extending ActivityListenerAdapter, whose methods are all empty, lets a class override only some
 * of these.
 */
public interface ActivityListener
{
    void onEventE(Session session, Event event, ContactEntry user);
    void onStringEvent(String first, String second, String third, ContactEntry user);
    void onUpdate(Session session, Update update, ContactEntry user);
    void onMessage(SessionHandler sess, ProfileMessage message);
    void onAnnouncement(Session session, Announcement announcement, ContactEntry user);
    void onCommand(Session session, Command command, ContactEntry user);
    void onNotification(Session session, P2PMessage message, ContactEntry user);
}

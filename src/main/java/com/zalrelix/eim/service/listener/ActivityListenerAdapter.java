/*
 * Implements every ActivityListener method with an empty body, so a subclass overrides only the
 * callbacks it needs and ignores the rest. Any method added to the interface must also be added
 * here or this class stops compiling.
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

public class ActivityListenerAdapter implements ActivityListener
{
    public void onAnnouncement(Session session, Announcement announcement, ContactEntry user)
    {
    }
    
    public void onEventE(Session session, Event event, ContactEntry user)
    {
    }
    
    public void onStringEvent(String first, String second, String third, ContactEntry user)
    {
    }
    
    /**
     * Takes a SessionHandler, unlike the Session-based methods around it.
     */
    public void onMessage(SessionHandler sess, ProfileMessage message)
    {
    }

    public void onUpdate(Session session, Update update, ContactEntry user)
    {
    }
    
    public void onCommand(Session session, Command command, ContactEntry user)
    {
    }
    
    /**
     * Like the others, does nothing; P2P notifications are dropped unless a subclass overrides it.
     */
    public void onNotification(Session session, P2PMessage message, ContactEntry user)
    {
        
    }
}

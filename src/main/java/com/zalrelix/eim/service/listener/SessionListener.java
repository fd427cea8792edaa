/*
 * Callbacks about a SessionHandler, which each of the fourteen methods gets first; the other
 * parameters carry the event's data, such as a ContactEntry, text, a boolean flag, or a contact
 * with its ContactGroup and ContactListType.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactGroup;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.SessionHandler;

public interface SessionListener
{
    void onFlag(SessionHandler sess, boolean forward);
 
    void onClose(SessionHandler sess);
    
    void onOpen(SessionHandler sess);

    void onMessage(SessionHandler sess, ContactEntry user);

    void onMessageSent(SessionHandler sess, ContactEntry user);

    void onTimeout(SessionHandler sess);

    void onStart(SessionHandler sess);

    void onText(SessionHandler sess, ContactEntry user, String text);

    void onRequest(SessionHandler sess, ContactEntry user);

    void onSendData(SessionHandler sess, ContactEntry dest, ContactGroup group, ContactListType list);

    void onData(SessionHandler sess, ContactEntry contact, ContactGroup group, ContactListType list);

    void onStatus(SessionHandler sess, ContactGroup group);

    void onStatusUpdate(SessionHandler sess, ContactGroup group);

    /**
     * Implementations name this parameter onString; Java overriding ignores parameter names.
     */
    void onStatusText(SessionHandler sess, ContactGroup sender, String text);
}

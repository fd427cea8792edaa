/*
 * Four callbacks, each given the SessionHandler, a message object and the ContactEntry; the
 * message type differs per method, InitialEmailNotification, Ping, ActiveMailNotification or
 * Reply, so which method fires tells the kind of message.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.message.ActiveMailNotification;
import com.zalrelix.eim.service.message.InitialEmailNotification;
import com.zalrelix.eim.service.message.Ping;
import com.zalrelix.eim.service.message.Reply;

public interface TransferListener
{
    void onJoin(SessionHandler sess, InitialEmailNotification message, ContactEntry user);

    void onPing(SessionHandler sess, Ping message, ContactEntry user);

    void onLeave(SessionHandler sess, ActiveMailNotification message, ContactEntry user);

    void onReply(SessionHandler sess, Reply message, ContactEntry user);    
}

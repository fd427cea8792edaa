/*
 * Begin and end callbacks in two pairs: one for a whole Session, one also naming a ContactEntry.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Session;

public interface MessageListener
{
    void onBegin(Session session);

    void onEnd(Session session);

    void onBeginWith(Session session, ContactEntry user);

    void onEndWith(Session session, ContactEntry user);
}

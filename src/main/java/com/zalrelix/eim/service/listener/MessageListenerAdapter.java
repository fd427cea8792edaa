/*
 * Every MessageListener method is left empty, so subclasses override only the begin or end
 * callbacks they need.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Session;

/**
 * The adapter class for message listner.
 */
public class MessageListenerAdapter implements MessageListener
{
    public void onEnd(Session session)
    {
    }

    public void onBegin(Session session)
    {
    }

    public void onBeginWith(Session session, ContactEntry user)
    {
    }

    public void onEndWith(Session session, ContactEntry user)
    {
    }
}

/*
 * Holds one buddy's screen name and a listener list, and routes each event by its runtime type.
 * Messages go to messageReceived, typing notices go only to listeners that also implement
 * TypingListener, and everything else goes to otherEventReceived.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages and notices exchanged with one buddy.
 */
public final class Conversation
{
    private final ScreenName buddy;
    /**
     * Copy-on-write, so fire can iterate while listeners are added or removed.
     */
    private final List<ConversationAdapter> listeners = new CopyOnWriteArrayList<ConversationAdapter>();

    public Conversation(ScreenName buddy)
    {
        this.buddy = buddy;
    }

    public ScreenName getBuddy()
    {
        return buddy;
    }

    public void addListener(ConversationAdapter listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ConversationAdapter listener)
    {
        listeners.remove(listener);
    }

    /** Hands an event of the buddy to the listeners. */
    public void fire(ConversationEvent event)
    {
        for (ConversationAdapter listener : listeners)
        {
            // A TypingInfo given to a listener that does not implement TypingListener falls
            // through to otherEventReceived rather than being dropped.
            if (event instanceof MessageReceivedEvent) listener.messageReceived(this, (MessageReceivedEvent) event);
            else if (event instanceof TypingInfo && listener instanceof TypingListener) ((TypingListener) listener).typingStateChanged(this, (TypingInfo) event);
            else listener.otherEventReceived(this, event);
        }
    }

    public String toString()
    {
        return "Conversation[" + buddy + "]";
    }
}

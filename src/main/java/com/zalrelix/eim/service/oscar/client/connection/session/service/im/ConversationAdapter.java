package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

/**
 * Hears a conversation; a TypingListener subclass also hears its typing notices.
 */
public abstract class ConversationAdapter
{
    public void conversationClosed(Conversation conversation)
    {
    }

    public void messageReceived(Conversation conversation, MessageReceivedEvent message)
    {
    }

    public void otherEventReceived(Conversation conversation, ConversationEvent event)
    {
    }
}

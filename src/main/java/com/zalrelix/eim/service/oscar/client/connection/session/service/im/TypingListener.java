package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

/**
 * Hears the typing notices of a conversation.
 */
public interface TypingListener
{
    void typingStateChanged(Conversation conversation, TypingInfo typing);
}

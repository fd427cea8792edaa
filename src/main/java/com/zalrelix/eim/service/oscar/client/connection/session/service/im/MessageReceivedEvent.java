/*
 * Built by ImService from a channel-1 text fragment, and dispatched by Conversation.fire to each
 * listener's messageReceived.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import java.util.Date;

/**
 * A buddy sent a message in a conversation.
 */
public final class MessageReceivedEvent extends ConversationEvent
{
    private final ImMessage message;

    public MessageReceivedEvent(ScreenName from, Date date, ImMessage message)
    {
        super(from, date);
        this.message = message;
    }

    public ImMessage getMessage()
    {
        return message;
    }
}

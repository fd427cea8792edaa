/*
 * Built by ImService from a 04/14 notice. Conversation.fire hands it to listeners implementing
 * TypingListener, and other listeners get otherEventReceived.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import java.util.Date;

/**
 * A buddy's typing state changed.
 */
public final class TypingInfo extends ConversationEvent
{
    private final TypingState typingState;

    public TypingInfo(ScreenName from, Date date, TypingState typingState)
    {
        super(from, date);
        this.typingState = typingState;
    }

    public TypingState getTypingState()
    {
        return typingState;
    }
}

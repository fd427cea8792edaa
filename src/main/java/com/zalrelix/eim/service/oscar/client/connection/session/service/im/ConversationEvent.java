/*
 * Base for the events a Conversation fires. ImService fills in the sender and the local time it
 * parsed the event, and fire dispatches on the subclass.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import java.util.Date;

/**
 * Something a buddy did in a conversation, at a time.
 */
public class ConversationEvent
{
    private final ScreenName from;
    private final Date date;

    public ConversationEvent(ScreenName from, Date date)
    {
        this.from = from;
        this.date = date;
    }

    public ScreenName getFrom()
    {
        return from;
    }

    public Date getDate()
    {
        return date;
    }
}

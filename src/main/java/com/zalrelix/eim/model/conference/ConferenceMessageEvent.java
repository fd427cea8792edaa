/*
 * Notifies that a sender posted a message to a conference; both the message and the sender are
 * required, and no properties are carried.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.User;

/**
 * -> Conference message event
 * 
 */
public class ConferenceMessageEvent
    extends ConferenceEvent
{
    private final User userFrom;
    private final Message message;

    public ConferenceMessageEvent(ConferenceId uidConference, Message message, User userFrom)
        throws NullPointerException
    {
        super(uidConference, null);
        // These checks run after the base constructor, so a null conference id is reported before
        // a null message, and a null message before a null sender.
        if (null == message)
            throw new NullPointerException("message");
        if (null == userFrom)
            throw new NullPointerException("uidUserFrom");
        this.message = message;
        this.userFrom = userFrom;
    }

    public Message getMessage()
    {
        return message;
    }

    public User getUserFrom()
    {
        return userFrom;
    }

    @Override
    public String toString()
    {
        return "-> Conference Message: " + super.toString() + ", from=" + userFrom + ", message=" + message;
    }

}

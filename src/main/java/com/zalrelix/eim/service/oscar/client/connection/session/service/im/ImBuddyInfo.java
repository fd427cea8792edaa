package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

/**
 * What the messaging service learned about a buddy: whether it sends typing notices.
 */
public final class ImBuddyInfo
{
    private final boolean typingNotices;

    public ImBuddyInfo(boolean typingNotices)
    {
        this.typingNotices = typingNotices;
    }

    public boolean isTypingNotices()
    {
        return typingNotices;
    }
}

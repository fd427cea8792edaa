/*
 * Immutable notice built by MailCheckService. singleMail is set when a sender was present, sender
 * and subject may be null, and unreadCount is TLV 0x80 cast to int.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.mail;

/**
 * A mail notice: one new mail (sender, subject) or the count of unread mails.
 */
public final class MailCheckUpdate
{
    private final boolean singleMail;
    private final String sender;
    private final String subject;
    private final int unreadCount;

    public MailCheckUpdate(boolean singleMail, String sender, String subject, int unreadCount)
    {
        this.singleMail = singleMail;
        this.sender = sender;
        this.subject = subject;
        this.unreadCount = unreadCount;
    }

    public boolean isSingleMail()
    {
        return singleMail;
    }

    public String getSender()
    {
        return sender;
    }

    public String getSubject()
    {
        return subject;
    }

    public int getUnreadCount()
    {
        return unreadCount;
    }
}

package com.zalrelix.eim.service.xmpp.connection.packet;

/**
 * The server's notice that new mail arrived in the account's mailbox (an IQ set carrying
 * new-mail in google:mail:notify); the client acknowledges it and queries the new threads.
 */
public class NewMailNotification extends Query {

    @Override
    public String getChildXml() {
        return "<new-mail xmlns=\"" + MailQuery.NAMESPACE + "\"/>";
    }
}

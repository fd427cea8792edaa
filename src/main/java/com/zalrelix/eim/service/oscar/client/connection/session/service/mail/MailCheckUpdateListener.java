/*
 * MailCheckService calls each listener once per 18/07 update, passing itself as source.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.mail;

/**
 * Hears mail notices.
 */
public interface MailCheckUpdateListener
{
    void onMailCheckUpdate(MailCheckSource source, MailCheckUpdate update);
}

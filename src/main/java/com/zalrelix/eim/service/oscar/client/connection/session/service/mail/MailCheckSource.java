package com.zalrelix.eim.service.oscar.client.connection.session.service.mail;

/**
 * Where mail notices come from.
 */
public interface MailCheckSource
{
}

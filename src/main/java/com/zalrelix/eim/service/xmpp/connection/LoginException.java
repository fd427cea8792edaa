/*
 * Signals a refused login step, carrying a message and, through the second constructor, the
 * exception that caused it.
 */
package com.zalrelix.eim.service.xmpp.connection;

/**
 * Authentication or resource binding was refused.
 */
public class LoginException extends XmppException {

    public LoginException(final String message) {
        super(message);
    }

    public LoginException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

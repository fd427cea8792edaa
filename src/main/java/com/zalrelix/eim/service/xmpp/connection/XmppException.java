/*
 * Checked exception for failed XMPP operations, carrying a message and optionally its cause.
 */
package com.zalrelix.eim.service.xmpp.connection;

/**
 * A failed XMPP operation.
 */
public class XmppException extends Exception {

    public XmppException(final String message) {
        super(message);
    }

    public XmppException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

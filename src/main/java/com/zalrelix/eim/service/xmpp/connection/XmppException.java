package com.zalrelix.eim.service.xmpp.connection;

/**
 * A failed XMPP operation, with the error code of the stanza error when there was one (0 if not).
 */
public class XmppException extends Exception {

    private final int errorCode;

    public XmppException(final String message) {
        this(message, 0);
    }

    public XmppException(final String message, final int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public XmppException(final String message, final Throwable cause) {
        super(message, cause);
        this.errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

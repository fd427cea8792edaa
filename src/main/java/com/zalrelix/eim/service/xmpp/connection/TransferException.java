package com.zalrelix.eim.service.xmpp.connection;

/**
 * A file transfer could not be set up or written.
 */
public class TransferException extends XmppException {

    public TransferException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

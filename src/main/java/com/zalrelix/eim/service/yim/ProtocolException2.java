package com.zalrelix.eim.service.yim;

/**
 * A packet or a server answer that breaks the YIM protocol: a missing key, a value that does not
 * parse, an unknown code.
 */
public class ProtocolException2 extends Exception {

    public ProtocolException2(final String message) {
        super(message);
    }

    public ProtocolException2(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ProtocolException2(final Throwable cause) {
        super(cause);
    }
}

package com.zalrelix.eim.service.xmpp.connection;

/**
 * Settings shared by all XMPP connections.
 */
public final class ClientSettings {

    /**
     * Idle time after which a white space is sent to keep the connection open.
     */
    private static final int KEEP_ALIVE_INTERVAL_MS = 30000;

    private ClientSettings() {
    }

    public static int getKeepAliveInterval() {
        return KEEP_ALIVE_INTERVAL_MS;
    }
}

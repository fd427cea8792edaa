/*
 * Holds optional limits on the history a room sends when it is joined, and writes them as a
 * history element carrying only the limits that were set.
 */
package com.zalrelix.eim.service.xmpp.connection.extension.history;

import com.zalrelix.eim.service.xmpp.connection.packet.Extension;

/**
 * How much discussion history a room should send on join; unset limits are left out.
 */
public class MucHistory {

    /**
     * -1 means unset. A limit of 0 or more becomes an attribute, so setMaxMessages(20) alone gives
     * <history maxstanzas="20"/>, and setMaxMessages(0) asks for no history.
     */
    private int maxMessages = -1;
    private int seconds = -1;

    public void setMaxMessages(final int maxMessages) {
        this.maxMessages = maxMessages;
    }

    public void setSeconds(final int seconds) {
        this.seconds = seconds;
    }

    public Extension toHistoryElement() {
        Extension history = new Extension("history", null);
        if (maxMessages >= 0) {
            history.setAttribute("maxstanzas", String.valueOf(maxMessages));
        }
        if (seconds >= 0) {
            history.setAttribute("seconds", String.valueOf(seconds));
        }
        return history;
    }
}

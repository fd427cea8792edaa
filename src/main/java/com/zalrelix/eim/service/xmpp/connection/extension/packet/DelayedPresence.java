package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.packet.Query;

/**
 * Last activity (XEP-0012, jabber:iq:last): asked of a contact's resource, its answer tells how
 * long the contact has been idle.
 */
public class DelayedPresence extends Query {

    public static final String NAMESPACE = "jabber:iq:last";

    private long seconds = -1;

    /**
     * Idle time in milliseconds, 0 when the answer gave none.
     */
    public long getIdleTime() {
        return seconds > 0 ? seconds * 1000 : 0;
    }

    public void setSeconds(final long seconds) {
        this.seconds = seconds;
    }

    /**
     * Sets the time since which the sender is idle; a negative time means not idle.
     */
    public void setTimestamp(final long idleSince) {
        seconds = idleSince < 0 ? -1 : Math.max(0, (System.currentTimeMillis() - idleSince) / 1000);
    }

    @Override
    public String getChildXml() {
        return "<query xmlns=\"" + NAMESPACE + "\"" + (seconds >= 0 ? " seconds=\"" + seconds + "\"" : "") + "/>";
    }
}

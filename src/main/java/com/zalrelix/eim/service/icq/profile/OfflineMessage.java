/*
 * Holds one offline message that IcqServiceImpl builds from an incoming packet: sender screen name
 * made from the uin, sent time and text, all set once in the constructor.
 */
package com.zalrelix.eim.service.icq.profile;

import com.zalrelix.eim.service.oscar.client.ScreenName;

import java.util.Date;

public class OfflineMessage {
    private final ScreenName from;
    private final Date timestamp;
    private final String message;

    public OfflineMessage(ScreenName from, Date timestamp, String message) {
        this.from = from;
        this.timestamp = timestamp;
        this.message = message;
    }

    public final ScreenName getFrom() {
        return from;
    }

    /**
     * Returns the stored Date itself, not a copy, so changes to it show in this message.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IcqOfflineMessageInfo{" +
                "from=" + from +
                ", timestamp=" + timestamp +
                ", message='" + message + '\'' +
                '}';
    }
}

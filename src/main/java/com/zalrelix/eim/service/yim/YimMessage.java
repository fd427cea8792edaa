/*
 * Immutable record of one chat message: sender, recipient, text, time, kind, offline flag,
 * identifier and attempt count. A nested enum lists the message kinds.
 */
package com.zalrelix.eim.service.yim;

import java.util.Date;

public final class YimMessage {

    public static enum MessageType {
        INSTANCE, BUZZ, GAME, SYSTEM;

        public final static MessageType[] copyValues() {
            return values().clone();
        }

        /**
         * Takes the exact constant name, such as "BUZZ"; any other string throws
         * IllegalArgumentException.
         */
        public static MessageType fromString(final String szType) {
            return Enum.valueOf(MessageType.class, szType);
        }
    }

    private final YimUserUid from;
    private final YimUserUid to;
    private final String text;
    private final Date timestamp;
    private final MessageType type;
    private final boolean offline;
    private final String uid;
    private final int attempt;

    public YimMessage(final YimUserUid from,
                      final YimUserUid to,
                      final String text,
                      final Date timestamp,
                      final MessageType type,
                      final boolean offline,
                      final String uid,
                      final int attempt)
    {
        super();
        // Only the sender and timestamp are required; to, text, type and uid may be null.
        if (null == from) throw new NullPointerException("uidUserFrom");
        if (null == from) throw new NullPointerException("uidUserFrom");
        if (null == timestamp) throw new NullPointerException("timestamp");
        // Zero is the lowest accepted attempt, so -1 throws IllegalArgumentException.
        if (0 > attempt) throw new IllegalArgumentException("indexAttempt " + attempt);
        this.from = from;
        this.to = to;
        this.text = text;
        // The Date object is stored as given, so getTimestamp returns the caller's instance and
        // any change made to it shows through.
        this.timestamp = timestamp;
        this.type = type;
        this.offline = offline;
        this.uid = uid;
        this.attempt = attempt;
    }

    public final YimUserUid getFrom() { return from; }

    public final YimUserUid getTo() { return to; }

    public final String getText() { return text; }

    public final Date getTimestamp() { return timestamp; }

    public final MessageType getType() { return type; }

    public final boolean isOffline() { return offline; }

    public String getUid() { return uid; }

    public int getAttempt() { return attempt; }

    @Override
    public String toString() {
        // Puts the timestamp and the fields after it on a new tab-indented line.
        return "from=" + from + ", to=" + to + ", text='" + text + '\''
            + "\n\t, timestamp=" + timestamp + ", type=" + type
            + ", isOffline=" + offline + ", uid=" + uid
            + ", attempt=" + attempt;
    }
}

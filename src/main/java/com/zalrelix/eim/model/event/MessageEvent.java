/*
 * Notification of a message received from a user. It keeps the body, the sender and an encrypted
 * flag. The constructor requires the body, the sender and the sender's id, and the two-argument
 * form marks the message as not encrypted.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.User;

public final class MessageEvent extends NotifyEvent {

    private final Message body;
    private final User userFrom;
    private final boolean encrypted;

    public MessageEvent (Message body, User userFrom, boolean encrypted) {
        if (null == body) throw new NullPointerException("body");
        if (null == userFrom) throw new NullPointerException("uidUserFrom");
        // A sender without an id is rejected as well, so getUserFrom always returns a User whose
        // getId() was non-null at construction.
        if (null == userFrom.getId()) throw new NullPointerException("userFrom name");

        this.body = body;
        this.userFrom = userFrom;
        this.encrypted = encrypted;
    }

    public MessageEvent (Message body, User userFrom) {
        // Defaults encrypted to false.
        this(body, userFrom, false);
    }

    public Message getBody () {
        return body;
    }
    public User getUserFrom () {
        return userFrom;
    }
    public boolean isEncrypted () { return this.encrypted; }

    public String toString() {
        // The encrypted flag is left out of the text, so an encrypted and a plain message with the
        // same content print the same.
        return "From: " + userFrom + "; body: " + body;
    }
}

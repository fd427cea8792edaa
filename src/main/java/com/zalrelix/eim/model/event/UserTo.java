/*
 * Request event about a user that the presence list relates to. It holds a type code of 1 to 3, a
 * required user and a timestamp that is stored without a check.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;

import java.util.Date;

/**
 * Event about a user the presence list is related to
 */
public final class UserTo extends RequestBase {

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    private final int type;
    private final User user;
    private final Date timestamp;

    public UserTo (int type, User uidUser, Date timestamp) {
        // Only 1 to 3 are accepted, and the message carries the value, for example "type: 0".
        if (type != TYPE_ONE && type != TYPE_TWO && type != TYPE_THREE) throw new IllegalArgumentException("type: "+ type);
        if (null == uidUser) throw new NullPointerException("uidUserTo");

        this.type = type;
        this.user = uidUser;
        // The timestamp is not checked, so getTimestamp may return null.
        this.timestamp = timestamp;
    }

    public int getType () {
        return type;
    }

    public User getUser () {
        return user;
    }

    public Date getTimestamp () {
        return timestamp;
    }


    public String toString() {
        // Prints the raw type number, for example "type=2", not a name.
        return "type=" + type + ", to=" + user + ", timestamp=" + timestamp;
    }
}

/*
 * Request event about a user's request to be included in or excluded from a presence list. It
 * holds a type code of 1 to 3, a required user and an optional message. The static typeName maps
 * the codes to words and is used by toString.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;

/**
 * Event that "user requested to include/exclude TO/FROM presence list"
 */
public final class RequestEvent extends RequestBase {

    public static final int TYPE_ACCEPT = 1;
    public static final int TYPE_DECLINE = 2;
    public static final int TYPE_REQUEST = 3;

    private final int type;
    private final User user;
    private final String message;

    public RequestEvent(int type, User uidUser, String message) {
        // Only 1, 2 and 3 are accepted; 0 or 4 throw IllegalArgumentException("type").
        if (type != TYPE_ACCEPT && type != TYPE_DECLINE && type != TYPE_REQUEST) {
            throw new IllegalArgumentException("type");
        }
        if (null == uidUser) throw new NullPointerException("uidUserTo");

        this.type = type;
        this.user = uidUser;
        // The message is not checked and may be null.
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    /**
     * Get an optional invitation message
     * @return text or null
     */
    public String getMessage() {
        return message;
    }

    public String toString() {
        // typeName cannot throw here, because the constructor already limited type to the three
        // codes; the message is quoted even when null, giving message='null'.
        return "'" + typeName(type) + "', user=" + user + ", message='" + message + '\'';
    }

    /**
     * Maps 1, 2 and 3 to "Accept", "Decline" and "Request", and throws IllegalArgumentException
     * with the value for any other int, for example "type: 5".
     */
    public static final String typeName (int type) {
        String name;

        switch (type) {
            case TYPE_ACCEPT:
                name = "Accept";
                break;
            case TYPE_DECLINE:
                name = "Decline";
                break;
            case TYPE_REQUEST:
                name = "Request";
                break;

            default:
                throw new IllegalArgumentException("type: " + type);
        }
        return name;
    }
}

package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;

/**
 * EIM event issued when an incoming authorization
 * request is received.
 */
public final class InAuthorizationEvent extends NotifyEvent {

    /**
     * These are the only request types the constructor accepts.
     */
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    /**
     * Authorization request type
     * @see #getType
     * @see #TYPE_ONE
     * @see #TYPE_TWO
     * @see #TYPE_THREE
     */
    private final int type;
    /** Contact requesting authorization */
    private final User user;
    /** Message sent with the request */
    private final String message;

    /**
     * Constructs EIM event when incoming authorization request is received
     * @param type int Authorization request type
     * @param user Contact requesting authorization
     * @param message Authorization request message
     * @see #getType
     * @see #TYPE_ONE
     * @see #TYPE_TWO
     * @see #TYPE_THREE
     */
    public InAuthorizationEvent(final int type,
                                final User user, final String message) {
        super();
        // Any value other than the three TYPE_ constants throws IllegalArgumentException, so
        // getType always returns one of them and a switch on it needs no default case.
        if (type != TYPE_ONE && type != TYPE_TWO && type != TYPE_THREE)
            throw new IllegalArgumentException("type");
        // The originating user is required. The message is not checked and may be null.
        if (null == user)
            throw new NullPointerException("uidUserFrom");
        this.type = type;
        this.user = user;
        this.message = message;
    }

    /**
     * Returns type of the authorization request
     * @return int Authorization request type
     * @see #TYPE_ONE
     * @see #TYPE_TWO
     * @see #TYPE_THREE
     */
    public int getType() {
        return type;
    }

    /**
     * Returns authorization request originator
     * @return User Authorization request originator
     */
    public User getUser() {
        return user;
    }

    /**
     * Returns authorization request message
     * @return Authorization request message
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "InAuthorization '" + RequestEvent.typeName(type) +
               "', user=" + user + ", message='" + message + '\'';
    }
}

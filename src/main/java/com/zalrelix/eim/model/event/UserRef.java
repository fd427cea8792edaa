/*
 * Request event that refers to a single required User.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;

/**
 * User reference
 */
public final class UserRef extends RequestBase {

    private final User user;

    public UserRef (User user) {
        // Rejects null, so getUser never returns null.
        if (null == user) throw new NullPointerException("uidUser");

        this.user = user;
    }

    /**
     * Return referenced user
     * @return user
     */
    public final User getUser () {
        return user;
    }

    public String toString() {
        return "uidUser=" + user;
    }
}

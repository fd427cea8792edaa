package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.PresenceStatus;
import com.zalrelix.eim.model.User;

/**
 * New user status received
 *
 *
 * @see    UserOperation
 */
public final class UserStatus extends NotifyEvent {

    private final User user;
    private final PresenceStatus status;

    /**
     * User and status are both required, so the getters below never return null. The status object
     * is kept by reference.
     */
    public UserStatus (User uidUser, PresenceStatus status) {
        if (null == uidUser) throw new NullPointerException("uidUser");
        if (null == status) throw new NullPointerException("status");
        
        this.user = uidUser;
        this.status = status;
    }

    /**
     * Get user associated with this status
     * @return user ([OUT] Never <code>null</code>)
     */
    public final User getUser() {
        return user;
    }

    /**
     * Get contact status
     * @return status ([OUT] Never <code>null</code> )
     */
    public final PresenceStatus getStatus () {
        return this.status;
    }

    public String toString() {
        return "uidUser=" + user + ", status=" + status;
    }
}

package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;

/**
 * Received details about a user
 */
public final class UserDetailsEvent extends RequestBase {

    private final User user;
    private final com.zalrelix.eim.model.UserDetails details;
    private final int operation;

    /**
     * Create new instance from a status details
     * @param uidUser who requested or replied
     * @param details status details
     * @param operation status operation
     */
    public UserDetailsEvent (User uidUser, com.zalrelix.eim.model.UserDetails details, int operation) {
        // User and details are checked before the operation code. A null argument therefore
        // reports NullPointerException even when the operation is also invalid.
        if (null == uidUser) throw new NullPointerException("uidUser");
        if (null == details) throw new NullPointerException("details");

        // The set of accepted operation codes is defined by UserDetails. An invalid code is
        // rejected there, and no instance is created.
        com.zalrelix.eim.model.UserDetails.checkOperation(operation);

        this.user = uidUser;
        this.details = details;
        this.operation = operation;
    }

    /**
     * Get user
     * @return user
     */
    public User getUser() {
        return this.user;
    }

    /**
     * Get status details
     * @return details
     */
    public com.zalrelix.eim.model.UserDetails getDetails() {
        return this.details;
    }

    /**
     * Get operation associated with the status
     * @return operation
     */
    public int getOperation () {
        return operation;
    }

    public String toString() {
        return "uid=" + user + ", details=" + details + ", operation=" + operation;
    }
}

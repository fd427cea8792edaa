package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;

/**
 <p>Got replica of user-provided information that should be reflected
 in contact overview replica (presence list).</p>
 *
 */
public final class UserOperation extends NotifyEvent {

    private final User user;
    private final UserDetails details;
    private final int operation;

    /**
     * Create new instance from a status details
     * @param uidUser who requested or replied
     * @param details status details
     */
    public UserOperation(User uidUser, UserDetails details) {
        // Defaults the operation code to 2. That value must also pass UserDetails.checkOperation,
        // or every call to this constructor throws.
        this(uidUser, details, 2);
    }

    /**
     * Create new event about user with given details and given operation
     * @param operation operation code
     * @throws IllegalArgumentException operation is invalid
     */
    public UserOperation(User uidUser, UserDetails details, int operation) {
        // Null checks run before the operation code is validated, so a null user or details
        // reports NullPointerException first.
        if (null == uidUser) throw new NullPointerException("uidUser");
        if (null == details) throw new NullPointerException("details");

        UserDetails.checkOperation(operation);

        this.user = uidUser;
        this.details = details;
        this.operation = operation;
    }

    /**
     * Get user
     * @return user ([OUT] Never <code>null</code>)
     */
    public final User getUser() {
        return this.user;
    }

    /**
     * get user details
     * @return details ([OUT] Never <code>null</code> )
     */
    public final UserDetails getDetails() {
        return this.details;
    }

    /**
     * Get operation associated with the status
     * @return operation
     */
    public int getOperation() {
        return operation;
    }


    public String toString() {
        // The details follow a line break, so this output spans more than one line in logs.
        return "uidUser=" + user + ", oper=" + operation + ", details:\n" + details;
    }
}

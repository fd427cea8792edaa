/*
 * Notification of the owner's details together with an operation code, which UserDetails
 * validates.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UserDetails;

/**
 * A notification of the owner's details.
 */
public final class OwnerDetailsEvent extends NotifyEvent {
    private final UserDetails details;
    private final int operation;

    public OwnerDetailsEvent(final UserDetails details, final int operation) {
        super();
        if (null == details)
            throw new NullPointerException("details");
        this.details = details;
        this.operation = operation;
        // Validation runs after the fields are set, but a throw still aborts construction, so no
        // event with a bad code is ever returned.
        UserDetails.checkOperation(operation);
    }

    public UserDetails getDetails() {
        return details;
    }

    public int getOperation() {
        return operation;
    }

    @Override
    public String toString() {
        return "Owner's details=" + details + ", operation=" + operation;
    }
}

package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UserDetails;

/**
 * Received details about contact status (contact overview replica part)
 */
public final class StatusDetails extends RequestBase {

    private final UserDetails details;
    private final int operation;

    public StatusDetails (UserDetails details, int operation) {
        if (null == details) throw new NullPointerException("status");

        // UserDetails decides which operation codes are valid. details is checked first, so a null
        // details reports NullPointerException.
        UserDetails.checkOperation (operation);

        this.details = details;
        this.operation = operation;
    }

    /**
     * Return contact status
     * @return status
     */
    public final UserDetails getDetails () {
        return details;
    }

    /**
     * Get operation associated with the status
     * @return operation
     */
    public int getOperation () {
        return operation;
    }

    public String toString() {
        return "details=" + details + ", operation=" + operation;
    }
}

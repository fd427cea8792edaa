package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;

/**
 * How the owner logs in: seen by the contacts, or invisible. The mode goes out as the status of
 * the AUTH_LOGIN header.
 */
public enum LoginMode {
    NORMAL(PresenceStatus.AVAILABLE),
    INVISIBLE(PresenceStatus.INVISIBLE);

    private final PresenceStatus status;

    private LoginMode(final PresenceStatus status) {
        this.status = status;
    }

    PresenceStatus getStatus() {
        return status;
    }
}

/*
 * Tells whether a connection target is ready and gives its endpoint message.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.service.session.Message;

public interface ConnectionTarget {
    boolean isReady();

    public Message getEndpoint();
}

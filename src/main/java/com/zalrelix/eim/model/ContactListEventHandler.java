/*
 * Declares one callback that takes a RequestBase event and may fail with EIMExceptionNet.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

public interface ContactListEventHandler {
    void handleEvent(RequestBase event) throws EIMExceptionNet;
}

package com.zalrelix.eim.service.buddy;

import com.zalrelix.eim.model.event.NotifyEvent;

/**
 * Receives the notifications a ProtocolSession produces for its account.
 */
interface ContactEventListener {

    void onContactEvent(NotifyEvent event);
}

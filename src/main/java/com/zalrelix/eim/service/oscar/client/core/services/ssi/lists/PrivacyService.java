package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.ssi.ProtocolEvent;

/**
 * Hears the privacy items of the stored list change on the server.
 */
public interface PrivacyService
{
    void onEntryAdded(ProtocolEvent item);

    void onEntryUpdated(ProtocolEvent item);

    void onEntryRemoved(ProtocolEvent item);
}

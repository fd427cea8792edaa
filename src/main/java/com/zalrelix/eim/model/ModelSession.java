/*
 * Combines the event handler, server connection and outgoing transfer roles with observer
 * registration, factory, settings and caps access, and a ContactStore callback.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferFactory;

public interface ModelSession extends ContactListEventHandler, ServerConnection, OutgoingTransferFactory {
    void addListener(ModelObserver observer);

    void removeListener(ModelObserver observer);

    IdFactory getFactory();

    MessageCodec getSettings();

    IEIMCaps getCaps();

    void onContactEvent(ContactStore store);

}

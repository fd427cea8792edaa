package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.RvEvent;

/**
 * Hears the states and events of a file transfer.
 */
public interface FileTransferListener
{
    void onStateChange(FileTransferSource source, TransferState state, RvEvent event);

    void onEvent(FileTransferSource source, RvEvent event);
}

package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

/**
 * A file transfer with a buddy, in either direction.
 */
public interface FileTransfer extends RvConnection, FileTransferSource
{
    void setEventHandler(FileTransferListener listener);

    void cancel();
}

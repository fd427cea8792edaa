package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

/**
 * Where the events of a file transfer come from.
 */
public interface FileTransferSource
{
    /** False once the transfer ended; its late events are dropped. */
    boolean isActive();
}

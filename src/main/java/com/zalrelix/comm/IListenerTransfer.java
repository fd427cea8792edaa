package com.zalrelix.comm;

/**
 * Listener of the progress of a data transfer.
 */
public interface IListenerTransfer
{
    /**
     * @param event
     *            progress
     * @return <code>true</code> to cancel the transfer
     */
    boolean transferProgress( EventTransferProgress event );
}

package com.zalrelix.eim;

/**
 * Provides listening for FT events.
 */
public interface IFileTransferListener
{
    /**
     * Receives an event from the file transfer session regarding the state.
     * 
     * @param ft
     *            file transfer session
     * @param ev
     *            event to update state
     */
    public void receivedState( IFileTransfer ft, FileTransferEvent ev );
}

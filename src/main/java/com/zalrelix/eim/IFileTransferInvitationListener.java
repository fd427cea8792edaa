package com.zalrelix.eim;

/**
 * Notified when a file transfer invitation has been received.
 */
public interface IFileTransferInvitationListener
{
    /**
     * The event always carries a non-null sender name and transfer, because its constructor
     * rejects null for both.
     */
    public void receivedInvitation( FileTransferInvitationEvent e );
}

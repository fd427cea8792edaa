package com.zalrelix.eim.service.invitation;

/**
 * The peer's acceptance of a file transfer invitation.
 */
public class AcceptFileTransferInvitation extends AcceptInvitation
{
    public AcceptFileTransferInvitation(FileTransferInvitation owner)
    {
        super(owner);
    }
}

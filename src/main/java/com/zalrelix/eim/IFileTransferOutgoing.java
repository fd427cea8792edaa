package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Interface of outgoing file transfer session.
 */
public interface IFileTransferOutgoing extends IFileTransfer
{
    /**
     * Invite user to transfer.
     * 
     * @throws EIMExceptionNet
     *             if cannot invite user to transfer
     */
    public void invite() throws EIMExceptionNet;
}

package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.io.File;

/**
 * Interface of incoming file transfer session.
 */
public interface IFileTransferIncoming extends IFileTransfer
{
    /**
     * Accepts transfer.
     * 
     * @throws EIMExceptionNet
     *             if cannot accept transfer
     */
    public void accept() throws EIMExceptionNet;

    /**
     * Reject transfer.
     * 
     * @param message
     *            message or <code>null</code>
     * 
     * @throws EIMExceptionNet
     *             if cannot reject transfer
     */
    public void reject( String message ) throws EIMExceptionNet;

    /**
     * Directory to save file.
     * 
     * @return directory
     */
    public java.io.File getSaveToDirectory();

    /**
     * Set directory to save file.
     * 
     * @param directory
     *            directory
     * 
     * @throws IllegalArgumentException
     *             if <code>directory</code> is not a valid directory
     */
    public void setSaveToDirectory( File directory ) throws IllegalArgumentException;
}

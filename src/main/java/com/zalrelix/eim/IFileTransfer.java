package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Interface to transfer file or multiple files.
 */
public interface IFileTransfer
{
    /**
     * Add listener to receive file transfer state changed events.
     * 
     * @param l
     *            listener
     */
    public void addFileSessionListener( IFileTransferListener l );

    /**
     * Remove listener to receive file transfer state changed events.
     * 
     * @param l
     *            listener
     */
    public void removeFileSessionListener( IFileTransferListener l );

    /**
     * @return client
     */
    public IClient getClient();

    /**
     * @return current file name
     */
    public String getCurrentFileName();

    /**
     * @return current file transfer progress
     */
    public long getCurrentFileProgress();

    /**
     * @return current file size
     */
    public long getCurrentFileSize();

    /**
     * @return names of files
     */
    public String[] getFileNames();

    /**
     * @return number of transferred bytes
     */
    public long getFileProgress();

    /**
     * @return number of being transferred bytes
     */
    public long getFileSize();

    /**
     * @return number of files
     */
    public int getFileCount();

    /**
     * @return user name of file recipient
     */
    public String getRecipient();

    /**
     * @return user name of file sender
     */
    public String getSender();

    /**
     * Cancel file transfer session.
     * 
     * @param message
     *            message or <code>null</code>
     * 
     * @throws EIMExceptionNet
     *             if cannot cancel transfer
     */
    public void cancel( final String message ) throws EIMExceptionNet;

    /**
     * Disconnect file transfer session.
     */
    public void disconnect();
}

package com.zalrelix.eim;

/**
 * File transfer invitation event that provides the sender contact name and the file transfer instance.
 */
public final class FileTransferInvitationEvent
{
    private final String contactNameFrom;

    private final IFileTransferIncoming transfer;

    /**
     * Create an event instance.
     * 
     * @param contactNameFrom
     *            contact name of user invited to transfer file to local user
     * @param fileTransfer
     *            file transfer instance
     */
    public FileTransferInvitationEvent( final String contactNameFrom, final IFileTransferIncoming fileTransfer )
    {
        // Both arguments are checked before either field is assigned, so construction either fails
        // or yields an event whose getters never return null.
        if ( null == contactNameFrom )
            throw new NullPointerException( "contactNameFrom" ); //$NON-NLS-1$
        if ( null == fileTransfer )
            throw new NullPointerException( "fileTransfer" ); //$NON-NLS-1$
        this.contactNameFrom = contactNameFrom;
        this.transfer = fileTransfer;
    }

    /**
     * @return contact name of user invited to transfer file to local user
     */
    public String getContactNameFrom()
    {
        return contactNameFrom;
    }

    /**
     * @return file transfer instance
     */
    public IFileTransferIncoming getTransfer()
    {
        return transfer;
    }
}

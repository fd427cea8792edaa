/*
 * Application invite for file transfer, with its data kept as headers: the file name, the size and
 * a connectivity mode, set one by one or from a File through setFile. The constructor fixes the
 * name and the GUID that InvitationParser matches to build this type. When onInvite runs, the base
 * class registers it and then a REJECT cancel is sent at once.
 */
package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.service.msn.ConnectionType;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.File;

public class FileTransferInvitation extends ApplicationInvitation
{    
    private static final String FILE_NAME_HEADER = "Application-File";
    private static final String FILE_SIZE_HEADER = "Application-FileSize";

    private static final String CONNECTIVITY_HEADER = "Connectivity";
    private static final String FILE_TRANSFER_NAME = "File Transfer";
    
    public FileTransferInvitation()
    {
        setAppName(FILE_TRANSFER_NAME);
        setGuid("{5D3E02AB-6190-11D3-BBBB-00C04F795683}");
        // Writes "0" so the size header exists before any file is set.
        setFileSize(0L);
    }

    public String getFileName()
    {
        return headers.getValue(FILE_NAME_HEADER);
    }

    public long getFileSize()
    {
        return NumberUtil.parseLong(headers.getValue(FILE_SIZE_HEADER));
    }

    public void setFileName(String fileName)
    {
        headers.put(FILE_NAME_HEADER, fileName);
    }

    public void setFileSize(long fileSize)
    {
        headers.put(FILE_SIZE_HEADER, String.valueOf(fileSize));
    }
    
    public void setConnectivity(ConnectionType value)
    {
        // NAT stores N and UPNP stores U; any other value, null included, removes the header.
        if (value == ConnectionType.NAT)
        {
            headers.put(CONNECTIVITY_HEADER, "N");
        }
        else if (value == ConnectionType.UPNP)
        {
            headers.put(CONNECTIVITY_HEADER, "U");
        }
        else
        {
            headers.remove(CONNECTIVITY_HEADER);
        }
    }    
    
    public ConnectionType getConnectivity()
    {
        String connectivity = headers.getValue(CONNECTIVITY_HEADER);
        if ("N".equals(connectivity))
        {
            return ConnectionType.NAT;
        }
        else if ("U".equals(connectivity))
        {
            return ConnectionType.UPNP;
        }
        // A missing or unknown value reads as DIRECT, which is also what setConnectivity leaves
        // for any type other than NAT or UPNP.
        return ConnectionType.DIRECT;
    }

    public void setFile(File file)
            throws IllegalArgumentException
    {
        // A null file gives the message "file null not found"; otherwise the message holds the
        // file's path.
        if ((file == null) || (!file.exists()))
        {
            throw new IllegalArgumentException("file " + file + " not found");
        }
        setFileName(file.getName());
        setFileSize(file.length());
    }    
    
    @Override
    protected void onInvite(Connection connection, ContactEntry from)
    {
        super.onInvite(connection, from);

        CancelInvitation cancel = new CancelInvitation(this);
        cancel.setCommandName("REJECT");
        connection.getOwner().handleEvent(cancel);
    }    
}

package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

import java.io.File;
import java.io.IOException;

/**
 * A transfer of files to a buddy.
 */
public interface FileSendSession extends FileTransfer
{
    void setSingleFile(File file) throws IOException;

    void addFile(File file) throws IOException;

    /** The name the buddy sees for a transfer of several files; null takes the first file's. */
    void setTransferName(String name);

    /** Proposes the transfer to the buddy. */
    void sendRequest();
}

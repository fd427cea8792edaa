package com.zalrelix.eim.service.transfer.control;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Interface for a file entry of a transfer session.
 *
 */
public interface FileEntry {

    /**
     * Gets the file name.
     *
     * @return file name
     */
    String getName();

    /**
     * Gets the last modified time of the file.
     *
     * @return the last modified time
     */
    long getLastModified();

    /**
     * Gets the size of the file represented by this entry.
     *
     * @return size of file
     */
    long getSize();

    /**
     * Gets the checksum of the file as a {@link LoginCookie} instance.
     *
     * @return {@link LoginCookie} containing the checksum data
     */
    ByteBlock getChecksum();

    /**
     * Get the underlying resource.
     *
     * @return resource.
     */
    File getFile();

    /**
     * Open the resource.
     *
     * @throws IOException error opening resource
     */
    void open() throws IOException;

    /**
     * Gets the channel of the resource for transfer.
     *
     * @return the channel of the resource
     */
    FileChannel getChannel();

}

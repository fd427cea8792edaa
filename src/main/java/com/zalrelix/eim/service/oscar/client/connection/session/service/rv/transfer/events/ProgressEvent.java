/*
 * Reports how far one file of a transfer has got: the entry, the bytes done and the file's length,
 * captured when the event is created. The transfer sends one after each chunk it copies, so the
 * position rises up to the length.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events;

import com.zalrelix.eim.service.transfer.control.FileEntry;

/**
 * A file of the transfer moved on.
 */
public class ProgressEvent extends RvEvent
{
    private final FileEntry fileEntry;
    private final Progress progress;

    public ProgressEvent(FileEntry fileEntry, long position, long length)
    {
        this.fileEntry = fileEntry;
        // The length is passed in by the caller; the transfer uses the entry's own size.
        this.progress = new Progress(position, length);
    }

    public FileEntry getFileEntry()
    {
        return fileEntry;
    }

    public Progress getProgress()
    {
        return progress;
    }

    /** The bytes done of a file and its length. */
    public static final class Progress
    {
        private final long position;
        private final long length;

        Progress(long position, long length)
        {
            this.position = position;
            this.length = length;
        }

        public long getPosition()
        {
            return position;
        }

        public long getLength()
        {
            return length;
        }
    }
}

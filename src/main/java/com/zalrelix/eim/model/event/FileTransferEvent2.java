package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.filetransfer.IncomingTransferControl;

/**
 * EIM event issued when an incoming file transfer
 * request is received.
 */
public final class FileTransferEvent2 extends NotifyEvent {
    /** contact transfering file(s) */
    private final User user;
    /**
     * file transfer type
     * @see #getType
     */
    private final int type;
    /** transfer initiation message sent with the request */
    private final String message;
    /** names of files being transfered */
    private final String[] files;
    /** transfer processor */
    private final IncomingTransferControl processor;
    /** transfer request time */
    private final long time;

    /**
     * Constructs instance of incoming transfer event.
     * @param user Contact transfering file(s)
     * @param type int File transfer type
     * @param time Transfer request time
     * @param message Transfer initiation message
     * @param files Files being transfered
     * @param processor Transfer processor
     * @see #getType
     */
    public FileTransferEvent2(final User user, final int type, final long time, final String message,
                              final String[] files, final IncomingTransferControl processor) {
        // Only the user and the processor are required. The type is stored without a range check,
        // and the message and files may be null.
        super();
        if (null == user)
            throw new NullPointerException("uidUserFrom");
        if (null == processor)
            throw new NullPointerException("processorFileTransfer");
        this.user = user;
        this.type = type;
        this.time = time;
        this.message = message;
        // The array is kept as passed, and getFiles returns that same array, so a change made
        // through either reference shows through the other.
        this.files = files;
        this.processor = processor;
    }

    /**
     * Form without a message, so getMessage returns null for events built this way.
     */
    public FileTransferEvent2(final User user, final int type, final long time,
                              final String[] files, final IncomingTransferControl processor) {
        this(user, type, time, null, files, processor);
    }

    /**
     * Returns contact that is transfering file(s)
     * @return User Contact transfering file(s)
     */
    public User getUser() {
        return user;
    }

    /**
     * Returns file transfer type
     * @return type of file transfer.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns time the file request was received
     * @return time of request arival
     */
    public long getTime() {
        return time;
    }

    /**
     * Returns transfer initiation message
     * @return Transfer initiation message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns names of files sent in the transfer
     * @return Names of files sent in the transfer
     */
    public String[] getFiles() {
        return files;
    }

    /**
     * Returns descriptor processing incoming transfer
     * @return File transfer processor
     */
    public IncomingTransferControl getProcessor() {
        return processor;
    }
}

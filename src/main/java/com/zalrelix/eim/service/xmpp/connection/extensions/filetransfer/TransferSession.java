/*
 * Receives the bytes of an accepted offer. TransferManager calls receive for each data block and
 * finish when the close arrives, while the user calls setTargetFile, cancel or write. All of these
 * are synchronized, so the switch from buffer to file cannot interleave with an incoming block.
 * Until setTargetFile is called, the decoded data collects in memory.
 */
package com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer;

import com.zalrelix.eim.service.xmpp.connection.TransferException;
import com.zalrelix.eim.service.xmpp.filetransfer.TransferHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * An accepted incoming file: the in-band data is written to the target file; data that comes
 * before the file is set is held in memory.
 */
public class TransferSession extends FileTransfer implements TransferHandle {

    private final TransferManager manager;
    private final String sessionId;
    private final String name;
    private final long size;
    /**
     * A buffer until a target file is set, then the file stream. The instanceof checks below tell
     * the two apart.
     */
    private OutputStream target = new ByteArrayOutputStream();
    private long received;

    TransferSession(final TransferManager manager, final String sessionId, final String name, final long size) {
        this.manager = manager;
        this.sessionId = sessionId;
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getBytesSent() {
        return received;
    }

    public synchronized void setTargetFile(final File file) throws TransferException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                ((ByteArrayOutputStream) target).writeTo(out);
            } catch (IOException e) {
                out.close();
                throw e;
            }
            target = out;
            // If the close already came, no more data will arrive and finish did not close this
            // stream, so it is closed here.
            if (isDone()) {
                out.close();
            }
        } catch (IOException e) {
            throw new TransferException("Cannot write " + file, e);
        }
    }

    synchronized void receive(final String data) {
        if (isDone()) {
            return;
        }
        try {
            // The MIME decoder accepts line breaks inside the base64. Null text decodes to zero
            // bytes, which still marks the transfer in_progress and reports progress.
            byte[] bytes = Base64.getMimeDecoder().decode(data == null ? "" : data);
            target.write(bytes);
            received += bytes.length;
            if (getStatus() != Status.in_progress) {
                setStatus(Status.in_progress);
            }
            fireProgress(received);
        } catch (IOException e) {
            fireError(e);
        }
    }

    synchronized void finish() {
        try {
            if (!(target instanceof ByteArrayOutputStream)) {
                target.close();
            }
            // Complete once at least the announced size has arrived. With an unknown size of -1,
            // any close counts as complete; for example 0 bytes received is at least -1.
            setStatus(received >= size ? Status.complete : Status.cancelled);
        } catch (IOException e) {
            fireError(e);
        }
    }

    public synchronized void cancel() {
        // Removed first, so data arriving after the cancel is answered with item-not-found.
        manager.removeSession(this);
        if (!(target instanceof ByteArrayOutputStream)) {
            try {
                target.close();
            } catch (IOException e) {
                fireError(e);
            }
        }
        if (!isDone()) {
            setStatus(Status.cancelled);
        }
    }

    /**
     * Copies what was received while no target file was set.
     */
    public synchronized void write(final OutputStream out) {
        // Does nothing once a target file is set, because the data then went to the file.
        if (target instanceof ByteArrayOutputStream) {
            try {
                ((ByteArrayOutputStream) target).writeTo(out);
            } catch (IOException e) {
                fireError(e);
            }
        }
    }
}

/*
 * Sends files to one full address. Each call to offer starts a thread that runs the whole exchange
 * in send: the stream-initiation offer, the in-band open, the data blocks and the close. Each of
 * these is an IQ set that waits for its answer through the manager. Because send is synchronized,
 * offers made on the same object run one after another. The cancelled flag is checked between the
 * steps and before each block. The status moves from negotiating_transfer through
 * negotiating_stream, negotiated and in_progress to complete, or it ends as refused, error or
 * cancelled.
 */
package com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer;

import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.filetransfer.TransferHandle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.UUID;

/**
 * Files sent to one contact's resource; each offer is sent and transferred on its own thread.
 */
public class OutgoingFile extends FileTransfer implements TransferHandle {

    /**
     * One minute for each open, data or close answer. The offer answer may take ten minutes (10 ×
     * 60000 ms).
     */
    private static final long ANSWER_TIMEOUT_MS = 60000;
    private static final long OFFER_TIMEOUT_MS = 10 * 60000;

    private final TransferManager manager;
    private final String peer;
    private volatile String sessionId;
    private volatile String name;
    private volatile String path;
    private volatile long sent;
    /**
     * Set by cancel or by a failed write. Each new offer clears it.
     */
    private volatile boolean cancelled;

    OutgoingFile(final TransferManager manager, final String peer) {
        this.manager = manager;
        this.peer = peer;
    }

    public String getName() {
        return name;
    }

    public long getBytesSent() {
        return sent;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void cancel() {
        // The flag is set even after the end, but the status changes only while the transfer is
        // still running, so a complete transfer stays complete.
        cancelled = true;
        if (!isDone()) {
            setStatus(Status.cancelled);
        }
    }

    /**
     * Offers the file at path under the given name, and sends it once the contact accepts.
     */
    public void offer(final String filePath, final String fileName, final long size, final String description,
            final TransferListener listener) {
        addListener(listener);
        // Cleared here so that cancelling an earlier offer does not stop this one. A cancel that
        // comes before the thread runs still takes effect through the check at the top of send.
        cancelled = false;
        new Thread(new Runnable() {
            public void run() {
                send(filePath, fileName, size, description);
            }
        }, "XMPP file to " + peer).start();
    }

    private synchronized void send(final String filePath, final String fileName, final long size,
            final String description) {
        if (cancelled) {
            return;
        }
        path = filePath;
        name = fileName;
        sent = 0;
        // A fresh random id for each offer. It is used as the si id and as the sid of the open,
        // data and close elements.
        sessionId = UUID.randomUUID().toString();
        setStatus(Status.negotiating_transfer);
        Extension si = new Extension("si", SI_NS);
        si.setAttribute("id", sessionId);
        si.setAttribute("profile", FILE_NS);
        Extension file = si.addChild(new Extension("file", FILE_NS));
        file.setAttribute("name", fileName);
        file.setAttribute("size", String.valueOf(size));
        if (description != null) {
            file.addTextChild("desc", description);
        }
        Extension form = si.addChild(new Extension("feature", FEATURE_NS)).addChild(new Extension("x", "jabber:x:data"));
        form.setAttribute("type", "form");
        Extension field = form.addChild(new Extension("field", null));
        field.setAttribute("var", "stream-method");
        field.setAttribute("type", "list-single");
        field.addChild(new Extension("option", null)).addTextChild("value", IBB_NS);
        // No answer within ten minutes, or an error answer such as a rejection, counts as refused
        // and not as an error.
        Packet answer = manager.request(peer, si, OFFER_TIMEOUT_MS);
        if (cancelled) {
            return;
        }
        if (answer == null || answer.getError() != null) {
            setStatus(Status.refused);
            return;
        }
        setStatus(Status.negotiating_stream);
        Extension open = new Extension("open", IBB_NS);
        open.setAttribute("sid", sessionId);
        open.setAttribute("block-size", String.valueOf(BLOCK_SIZE));
        open.setAttribute("stanza", "iq");
        // If the answer is missing or is an error, ok reports it to the listeners and the status
        // becomes error.
        if (!ok(manager.request(peer, open, ANSWER_TIMEOUT_MS))) {
            return;
        }
        // Both statuses are set one after the other, so listeners see each step.
        setStatus(Status.negotiated);
        setStatus(Status.in_progress);
        // Each read of up to 4096 bytes becomes one data IQ. Write returns after the last block or
        // after the first failure.
        write(new BlockStream());
        Extension close = new Extension("close", IBB_NS);
        close.setAttribute("sid", sessionId);
        // The close is sent even after a failed or cancelled write. The status becomes complete
        // only if the close is answered and no cancel came.
        if (ok(manager.request(peer, close, ANSWER_TIMEOUT_MS)) && !cancelled) {
            setStatus(Status.complete);
        }
    }

    private boolean ok(final Packet answer) {
        if (answer == null || answer.getError() != null) {
            fireError(new IOException("No answer or error from " + peer + ": " + (answer == null ? "timeout" : answer.getError())));
            return false;
        }
        return true;
    }

    /**
     * Writes the content of the file being sent.
     */
    public void write(final OutputStream target) {
        byte[] buffer = new byte[BLOCK_SIZE];
        try (InputStream in = new FileInputStream(path)) {
            int n;
            // Cancel is checked before each read. A read of zero or end of file ends the loop.
            while (!cancelled && (n = in.read(buffer)) > 0) {
                target.write(buffer, 0, n);
            }
            target.flush();
        } catch (IOException e) {
            // Marking the transfer cancelled keeps send from setting complete after the close.
            cancelled = true;
            fireError(e);
        }
    }

    /**
     * Sends what is written as in-band data blocks, each waiting for its answer.
     */
    private class BlockStream extends OutputStream {

        /**
         * Sequence number of the next data block, starting at 0 for each stream.
         */
        private int seq;

        @Override
        public void write(final int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            Extension data = new Extension("data", IBB_NS);
            data.setAttribute("sid", sessionId);
            // Masked to 16 bits, so the sequence wraps: the block counted 65536 goes out with seq
            // 0 again.
            data.setAttribute("seq", String.valueOf(seq++ & 0xffff));
            byte[] block = new byte[len];
            System.arraycopy(b, off, block, 0, len);
            data.setText(Base64.getEncoder().encodeToString(block));
            // The method waits for each block's answer before it returns, so only one block is in
            // flight at a time. A missing or error answer becomes an IOException, which write
            // catches.
            Packet answer = manager.request(peer, data, ANSWER_TIMEOUT_MS);
            if (answer == null || answer.getError() != null) {
                throw new IOException("No answer or error from " + peer + ": " + (answer == null ? "timeout" : answer.getError()));
            }
            // Only acknowledged bytes are counted in the progress.
            sent += len;
            fireProgress(sent);
        }
    }
}

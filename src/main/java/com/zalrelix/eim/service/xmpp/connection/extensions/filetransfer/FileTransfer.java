/*
 * Holds the status and listeners that sending and receiving a file share, plus the namespaces and
 * block size that both sides put into their stanzas. Subclasses change state only through
 * setStatus, fireProgress and fireError. Each of these calls every listener in the order it was
 * added, on the caller's thread. An error is reported to listeners first and then moves the status
 * to error, so onError comes before the matching onStateChanged.
 */
package com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State and listeners shared by a file being sent and a file being received (XEP-0096 stream
 * initiation over XEP-0047 in-band bytestreams).
 */
public abstract class FileTransfer {

    public enum Status {
        error, initial, negotiating_transfer, refused, negotiating_stream, negotiated, in_progress, complete, cancelled
    }

    /**
     * Follows one transfer.
     */
    public interface TransferListener {

        void onStateChanged(Status oldState, Status newState);

        void onError(Exception e);

        void onProgress(long total);
    }

    static final String SI_NS = "http://jabber.org/protocol/si";
    static final String FILE_NS = "http://jabber.org/protocol/si/profile/file-transfer";
    static final String IBB_NS = "http://jabber.org/protocol/ibb";
    static final String FEATURE_NS = "http://jabber.org/protocol/feature-neg";
    /**
     * Bytes per in-band block. The sender reads the file in chunks of this size and announces the
     * same number in its open element.
     */
    static final int BLOCK_SIZE = 4096;

    /**
     * Copy-on-write, so a listener added while a transfer runs does not disturb a notification
     * loop that is already going.
     */
    private final List<TransferListener> listeners = new CopyOnWriteArrayList<TransferListener>();
    private volatile Status status = Status.initial;

    public void addListener(final TransferListener listener) {
        listeners.add(listener);
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Listeners are notified even when the new status equals the old one.
     */
    void setStatus(final Status newStatus) {
        Status old = status;
        status = newStatus;
        for (TransferListener listener : listeners) {
            listener.onStateChanged(old, newStatus);
        }
    }

    void fireProgress(final long total) {
        for (TransferListener listener : listeners) {
            listener.onProgress(total);
        }
    }

    void fireError(final Exception e) {
        for (TransferListener listener : listeners) {
            listener.onError(e);
        }
        setStatus(Status.error);
    }

    /**
     * True for the four end states. Cancel calls use it so a finished transfer keeps its final
     * status.
     */
    boolean isDone() {
        return status == Status.complete || status == Status.cancelled || status == Status.error
                || status == Status.refused;
    }
}

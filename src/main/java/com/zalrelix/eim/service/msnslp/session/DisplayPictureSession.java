/*
 * Serves a stored picture to a contact through a fixed exchange of messages, with progress kept in
 * the state field. start answers an invite with an OK and a 200 response and moves to state 1. In
 * states 1 to 3, each incoming message must carry flag 2 and acknowledge the last sequence number
 * sent, or the session is aborted. State 1 sends an empty message, state 2 streams the buffer in
 * chunks from a new thread, and state 3 removes the session from its manager. After each accepted
 * step a timeout task is scheduled, keyed by the current sequence number and retry count.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.SessionEndpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.sip.message.SipMessage;

import java.nio.ByteBuffer;

public class DisplayPictureSession {

    private static final EIMLogger logger = EIMLogger.getLogger();
    /**
     * Read from the invite's SessionID body header in start, or -1 when that header is absent;
     * messages in states 2 and 3 must carry the same value.
     */
    private int sessionId;
    /**
     * Last number taken from the shared SequenceGenerator. The manager finds and removes this
     * session by it, so it changes with each message this session sends.
     */
    private int sequenceNumber;
    private Connection transport;

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Each call advances the process-wide counter, so another session sending in between makes the
     * numbers here non-consecutive. The stored value is what the next acknowledgement is checked
     * against.
     */
    private int allocateSequence() {
        sequenceNumber = SequenceGenerator.getInstance().next();
        return sequenceNumber;
    }

    /**
     * Counts scheduled timeouts. A SessionTimeoutTask removes the session only if this still
     * equals the count it was created with, so every new step turns older timers into no-ops.
     */
    private int retryCount;
    /**
     * 0 before start, 1 to 3 during the exchange and 4 once finished; abort logs it as the step
     * that failed.
     */
    private int state;
    private SessionManager sessionManager;
    /**
     * Wraps the endpoint's data array directly, and its position advances as chunks are read, so
     * the data is sent only once per session. It stays null when the endpoint has no data, and
     * then state 2 sends no chunks.
     */
    private ByteBuffer buffer;

    public DisplayPictureSession(Connection transport, SessionEndpoint endpoint, SessionManager sessionManager) {
        this.sessionManager = sessionManager;
        this.transport = transport;
        retryCount = 0;
        state = 0;
        if (endpoint != null && endpoint.getData() != null) {
            buffer = ByteBuffer.wrap(endpoint.getData());
            buffer.clear();
        }
    }

    public Connection getTransport() {
        return transport;
    }

    /**
     * Drops the session from the manager by its current sequence number and logs the state it
     * failed in; nothing is sent to the peer.
     */
    public void abort() {
        sessionManager.removeSession(getSequenceNumber());
        logger.traceWarn(EIMLogger.Loc.MSN, "display picture duel process error,in step:" + state, false);
    }

    private static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Advances one step per acknowledgement. Example: after start, sequenceNumber holds the 200
     * response's number n. A message with flag 2 and ack identifier n moves state 1 to 2 and sends
     * an empty message numbered n+1, if no other sender took a number in between.
     */
    public void handleMessage(P2PMessage msg, final ContactEntry contact) {
        int flag = msg.getFlag();

        switch (state) {
            case 1:
                if (!hasFlag(flag, 2)) {
                    abort();
                    return;
                }

                if (msg.getAckIdentifier() != getSequenceNumber()) {
                    abort();
                    return;
                }
                // The empty message takes a new sequence number, which the next acknowledgement
                // must echo.
                P2PEmptyMessage p1 = new P2PEmptyMessage(sessionId, allocateSequence(), contact.getAccount().getAddress());
                transport.getOwner().send(p1, true);
                state = 2;
                break;

            case 2:
                if (!hasFlag(flag, 2)) {
                    abort();
                    return;
                }

                if (msg.getAckIdentifier() != getSequenceNumber()) {
                    abort();
                    return;
                }

                if (msg.getSessionId() != sessionId) {
                    abort();
                    return;
                }

                // Taken before the thread starts so that every chunk shares one identifier. The
                // state moves to 3 before any chunk is sent, so the final acknowledgement is
                // checked in state 3.
                final int sequence = allocateSequence();
                state = 3;
                // sends the picture data in chunks on a separate thread
                new Thread() {

                    private ContactEntry contact;

                    public Thread setContact(ContactEntry contact) {
                        this.contact = contact;
                        return this;
                    }

                    @Override
                    public void run() {
                        while (buffer != null && buffer.hasRemaining()) {
                            long offset = buffer.position();
                            // The chunk length is the smaller of the remaining bytes and
                            // MAX_CHUNK_SIZE. With 3000 bytes this gives chunks of 1202, 1202 and
                            // 596 at offsets 0, 1202 and 2404.
                            byte[] buf = new byte[buffer.remaining() > SlpFragmentMessage.MAX_CHUNK_SIZE
                                    ? SlpFragmentMessage.MAX_CHUNK_SIZE : buffer.remaining()];
                            buffer.get(buf);
                            SlpDataMessage p = new SlpDataMessage(sessionId, sequence,
                                    offset, buffer.capacity(), buf, contact.getAccount().getAddress(), 1);
                            transport.getOwner().send(p, true);
                        }
                    }
                }.setContact(contact).start();
                break;

            case 3:
                if (!hasFlag(flag, 2)) {
                    abort();
                    return;
                }

                if (msg.getAckIdentifier() != getSequenceNumber()) {
                    abort();
                    return;
                }

                if (msg.getSessionId() != sessionId) {
                    abort();
                    return;
                }

                // The final acknowledgement ends the session. Returning here skips
                // scheduleTimeout, since nothing further is expected.
                sessionManager.removeSession(getSequenceNumber());
                state = 4;
                return;

            default:
                break;
        }
        // Reached after steps 1 and 2, and for states with no case, arming a new 60-second
        // timeout.
        scheduleTimeout();
    }

    public void start(SlpTextMessage invite, ContactEntry contact) {
        // The OK acknowledges the invite itself by echoing its identifier. It takes one sequence
        // number and the 200 response takes the next.
        SlpOkMessage ok = new SlpOkMessage(allocateSequence(), contact.getAccount().getAddress(), invite);
        transport.getOwner().send(ok, true);

        SipMessage m = invite.getMessage();
        sessionId = m.getBodyBuffer().getIntOrDefault("SessionID", -1);

        SlpResponseMessage i = new SlpResponseMessage(200, allocateSequence(), contact.getAccount().getAddress(), m);

        transport.getOwner().send(i, true);
        // The 200 response's sequence number is the one the first acknowledgement must carry.
        state = 1;
        scheduleTimeout();
    }

    private void scheduleTimeout() {
        retryCount++;
        // The task is keyed by the number current now. If a later step allocates a new number, the
        // old task finds no session under it.
        SessionTimer.getInstance().schedule(new SessionTimeoutTask(getSequenceNumber(), retryCount, sessionManager), 60000L);
    }

    public int getRetryCount() {
        return retryCount;
    }
}

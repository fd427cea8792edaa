/*
 * Routes the file-transfer IQs of one connection and sends the IQs that the transfer classes need.
 * Incoming IQ sets in the si or ibb namespace arrive in onPacket. An si offer goes to the offer
 * listener as an IncomingFile. Open, data and close packets are matched by sid to the
 * TransferSession that IncomingFile.accept registered. Outgoing transfers call request, which
 * blocks the calling thread until the answer with the same packet id arrives or the timeout
 * passes. Reply answers a received IQ.
 */
package com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer;

import com.zalrelix.eim.service.xmpp.XmppServiceBridge;
import com.zalrelix.eim.service.xmpp.connection.PacketListener;
import com.zalrelix.eim.service.xmpp.connection.PacketQueue;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketIdFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.IqPacket;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * File transfer for one connection: offers files (XEP-0096) and moves them in-band (XEP-0047);
 * offers received go to the offer listener.
 */
public class TransferManager implements PacketListener {

    private final XmppServiceBridge connection;
    /**
     * Sessions keyed by session id. The map is concurrent, so sessions can be added or removed
     * from other threads while onPacket reads it.
     */
    private final Map<String, TransferSession> sessions = new ConcurrentHashMap<String, TransferSession>();
    private FileOfferListener offerListener;

    public TransferManager(final XmppServiceBridge connection) {
        this.connection = connection;
        // Only IQ sets whose child element is in the si or ibb namespace reach onPacket, so its
        // cast and its use of the child element need no checks.
        connection.addPacketListener(this, new PacketFilter() {
            public boolean accept(final Packet packet) {
                return packet instanceof IqPacket && ((IqPacket) packet).getType() == Query.Type.SET
                        && ((IqPacket) packet).getChildElement() != null
                        && (FileTransfer.SI_NS.equals(((IqPacket) packet).getChildElement().getNamespace())
                        || FileTransfer.IBB_NS.equals(((IqPacket) packet).getChildElement().getNamespace()));
            }
        });
    }

    public OutgoingFile createOutgoingFile(final String fullJid) {
        return new OutgoingFile(this, fullJid);
    }

    public void setOfferListener(final FileOfferListener listener) {
        this.offerListener = listener;
    }

    public void onPacket(final Packet packet) {
        IqPacket iq = (IqPacket) packet;
        Extension child = iq.getChildElement();
        if (child.getElementName().equals("si")) {
            Extension file = child.getChild("file");
            // With no listener set, nothing can answer the offer, so it is refused at once with
            // bad-request. An si without a file element is refused the same way.
            if (file == null || offerListener == null) {
                sendError(iq, "bad-request");
                return;
            }
            offerListener.onFileOffered(new IncomingFile(this, iq, child.getAttribute("id"), file));
            return;
        }
        // String.valueOf turns a missing sid into "null" instead of null, which
        // ConcurrentHashMap.get would reject with an exception.
        TransferSession session = sessions.get(String.valueOf(child.getAttribute("sid")));
        if (session == null) {
            sendError(iq, "item-not-found");
            return;
        }
        // Each packet for a known session is acknowledged before it is handled. An open packet
        // gets only this answer.
        sendResult(iq);
        if (child.getElementName().equals("data")) {
            session.receive(child.getText());
        } else if (child.getElementName().equals("close")) {
            // The session is removed before finish, so any later packet with this sid gets
            // item-not-found.
            sessions.remove(session.getSessionId());
            session.finish();
        }
    }

    void addSession(final TransferSession session) {
        sessions.put(session.getSessionId(), session);
    }

    void removeSession(final TransferSession session) {
        sessions.remove(session.getSessionId());
    }

    private void sendResult(final Packet request) {
        reply(request, Query.Type.RESULT, null);
    }

    private void sendError(final Packet request, final String condition) {
        reply(request, Query.Type.ERROR, new Packet.Error("cancel", condition, null, 0));
    }

    void reply(final Packet request, final Query.Type type, final Packet.Error error) {
        reply(request, type, error, null);
    }

    void reply(final Packet request, final Query.Type type, final Packet.Error error, final Extension child) {
        IqPacket answer = new IqPacket(child);
        // Same packet id as the request, which is what the sender's id filter matches on.
        answer.setPacketId(request.getPacketId());
        answer.setTo(request.getFrom());
        answer.setType(type);
        answer.setError(error);
        connection.sendPacket(answer);
    }

    /**
     * Sends an IQ set and waits for its answer; null if none came in time.
     */
    Packet request(final String to, final Extension child, final long timeoutMs) {
        IqPacket iq = new IqPacket(child);
        iq.setType(Query.Type.SET);
        iq.setTo(to);
        // The queue is created before sending, so an answer that arrives right away is not missed.
        PacketQueue queue = connection.createPacketQueue(new PacketIdFilter(iq.getPacketId()));
        connection.sendPacket(iq);
        Packet answer = queue.nextPacketWithTimeout(timeoutMs);
        queue.schedule();
        return answer;
    }
}

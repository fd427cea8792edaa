/*
 * Wraps a received stream-initiation offer so the user can accept or reject it. Both choices
 * answer the offer IQ through the manager, reusing its packet id and sending to its sender. Accept
 * registers a TransferSession under the offer's session id before it replies, so the sender's open
 * and data packets find it.
 */
package com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer;

import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

/**
 * A file a contact offers; accept answers the offer and returns the session that receives it.
 */
public class IncomingFile {

    private final TransferManager manager;
    private final Packet offer;
    private final String sessionId;
    private final String name;
    private final long size;

    IncomingFile(final TransferManager manager, final Packet offer, final String sessionId, final Extension file) {
        this.manager = manager;
        this.offer = offer;
        this.sessionId = sessionId;
        this.name = file.getAttribute("name");
        // A missing or non-numeric size leaves -1. A null attribute also ends here, because
        // Long.parseLong throws NumberFormatException for null.
        long length = -1;
        try {
            length = Long.parseLong(file.getAttribute("size"));
        } catch (NumberFormatException e) {
            length = -1;
        }
        this.size = length;
    }

    public long getSize() {
        return size;
    }

    /**
     * The sender's bare address.
     */
    public String getSender() {
        // Drops the resource, meaning everything from the first slash on. An address without a
        // slash is returned whole.
        return offer.getFrom().split("/")[0];
    }

    /**
     * The names of the files offered.
     */
    public String[] getData() {
        // An offer carries one file element, so the array always has exactly one entry.
        return new String[] {name};
    }

    public String getFileInfo(final int index) {
        return getData()[index];
    }

    /**
     * Chooses the in-band bytestream; the data then comes to the returned session.
     */
    public TransferSession accept() {
        TransferSession session = new TransferSession(manager, sessionId, name, size);
        // Registered before the reply goes out, so the sender's open packet, which can follow the
        // answer at once, is not refused with item-not-found.
        manager.addSession(session);
        Extension si = new Extension("si", FileTransfer.SI_NS);
        Extension x = si.addChild(new Extension("feature", FileTransfer.FEATURE_NS))
                .addChild(new Extension("x", "jabber:x:data"));
        x.setAttribute("type", "submit");
        Extension field = x.addChild(new Extension("field", null));
        field.setAttribute("var", "stream-method");
        field.addTextChild("value", FileTransfer.IBB_NS);
        // A submitted form that picks in-band bytestreams as the stream method. The session is
        // already registered, and its status becomes negotiated right after.
        manager.reply(offer, Query.Type.RESULT, null, si);
        session.setStatus(FileTransfer.Status.negotiated);
        return session;
    }

    public void reject() {
        // The error answer ends the sender's wait for this offer, and the sender then marks its
        // transfer refused.
        manager.reply(offer, Query.Type.ERROR, new Packet.Error("cancel", "forbidden", "Offer declined", 403));
    }
}

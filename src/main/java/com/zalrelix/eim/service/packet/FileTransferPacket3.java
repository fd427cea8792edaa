/*
 * Parses an incoming FILETRANSFER or Y7_FILETRANSFER packet into a file offer event or an accept
 * event. parse walks the pairs once and pairs each file name with the size that follows it. It
 * then checks the result and picks the event type from key 222. The constructor wraps sender and
 * id in a TransferEndpoint.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.filetransfer.FileInfo;
import com.zalrelix.eim.model.filetransfer.TransferEndpoint;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Incoming file offer, as FileTransferPacket.createFileList writes it: 4 (or 1) sender, 5
 * recipient, 265 transfer id, 222 = 1, 14 text, then name (27) and size (28) of each file. With
 * 222 = 3 it is the recipient's accept of an offer, without files.
 */
public final class FileTransferPacket3 extends ParsedPacket implements RecipientHolder {

    private final YimUserUid sender;
    private final YimUserUid recipient;
    private final TransferEndpoint transfer;
    private final Set entries;

    private static final int ACCEPT = 3;

    private FileTransferPacket3(final EventType type, final IncomingPacket packet, final YimUserUid sender,
                                final YimUserUid recipient, final String id, final Set entries) {
        super(type, packet);
        this.sender = sender;
        this.recipient = recipient;
        // Offers and accepts alike get an endpoint built from the sender and id with true as the
        // third argument.
        this.transfer = new TransferEndpoint(sender, id, true);
        this.entries = entries;
    }

    @Override
    boolean accepts(final ServiceCode action) {
        return ServiceCode.FILETRANSFER == action || ServiceCode.Y7_FILETRANSFER == action;
    }

    static FileTransferPacket3 parse(final IncomingPacket packet, final YimUidFactory factory) throws ProtocolException2 {
        YimUserUid sender = null;
        YimUserUid recipient = null;
        String id = null;
        String name = null;
        int action = 1;
        final Set entries = new LinkedHashSet();
        for (Enumeration e = packet.enumerate(); e.hasMoreElements();) {
            final Packet.Pair pair = (Packet.Pair) e.nextElement();
            switch (pair.getKey()) {
            case 1:
                // Key 1 is used only while no sender is known, and key 4 always overrides it. So
                // key 4 wins in either order: 1=a then 4=b gives b, and 4=b then 1=a also gives b.
                if (null == sender) {
                    sender = factory.tryCreateUid(pair.getValue(), null);
                }
                break;
            case 4:
                sender = factory.tryCreateUid(pair.getValue(), sender);
                break;
            case 5:
                recipient = factory.tryCreateUid(pair.getValue(), recipient);
                break;
            case 265:
                id = pair.getValue();
                break;
            case 222:
                // A key 222 whose value is not a number keeps the current action, which starts at
                // 1.
                action = pair.getIntValueOr(action);
                break;
            case 27:
                name = pair.getValue();
                break;
            case 28:
                // A size with no pending name is dropped, and a name with no following size is
                // replaced by the next name. So only name-then-size pairs become entries: 27=a,
                // 27=b, 28=5 gives one entry, b of 5 bytes. A size that is not a number becomes 0.
                if (null != name) {
                    entries.add(new FileInfo(name, pair.getLongValueOr(0L)));
                    name = null;
                }
                break;
            default:
                logUnused(packet.getAction(), pair);
            }
        }
        // Sender and transfer id are required for both offers and accepts. An offer must also have
        // at least one file, while an accept (222 = 3) may have none. The recipient may stay null.
        if (null == sender || null == id || (ACCEPT != action && entries.isEmpty())) {
            throw new ProtocolException2("Incomplete file offer: " + packet);
        }
        // Any action other than 3 is treated as a receive, including values other than 1.
        return new FileTransferPacket3((ACCEPT == action) ? EventType.FTSessionAccepted : EventType.FTSessionReceive, packet,
                                       sender, recipient, id, entries);
    }

    public YimUserUid getSender() {
        return sender;
    }

    public YimUserUid getRecipient() {
        return recipient;
    }

    public TransferEndpoint getTransferDetails() {
        return transfer;
    }

    public Set getEntries() {
        return entries;
    }
}

/*
 * Builds Y7_FILETRANSFERINFO packets through two factories that share the private constructor. One
 * reports a transfer's status and relay host; the other reports a failure. Both name the transfer
 * by the id in key 265 and send status AVAILABLE.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Outgoing Y7_FILETRANSFERINFO of a transfer (265 id): the relay host (250) and the action (249),
 * or an error (66 = -1).
 */
final class FileTransferInfoPacket extends OutgoingPacket {

    private FileTransferInfoPacket(final long session, final PairList body) {
        super(session, ServiceCode.Y7_FILETRANSFERINFO, PresenceStatus.AVAILABLE, body);
    }

    static OutgoingPacket createFileTransfer(final long session, final YimUserUid own, final YimUserUid remote,
                                             final String status, final String id, final String proxy) {
        final PairList body = newBody(5);
        body.add(1, own);
        body.add(5, remote);
        body.add(265, id);
        body.add(249, status);
        // Key 250 is sent only when a proxy host is given. With null the packet holds owner,
        // contact, id and status only.
        if (null != proxy) {
            body.add(250, proxy);
        }
        return new FileTransferInfoPacket(session, body);
    }

    /**
     * Has no status key 249. The -1 in key 66 alone marks the error.
     */
    static OutgoingPacket createFileTransferError(final long session, final YimUserUid own, final YimUserUid remote,
                                                  final String id) {
        final PairList body = newBody(4);
        body.add(1, own);
        body.add(5, remote);
        body.add(265, id);
        body.add(66, -1);
        return new FileTransferInfoPacket(session, body);
    }
}

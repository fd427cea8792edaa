/*
 * Builds Y7_FILETRANSFERACCEPT packets for one transfer. Each of the three factories starts from
 * newTransferBody, which puts owner, contact and transfer id first, and then appends its own keys.
 * The private constructor fixes the service code and status AVAILABLE, so callers cannot send
 * these under another code.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Outgoing Y7_FILETRANSFERACCEPT packets of a transfer (265 id): the accept of one file (27 names,
 * 28 sizes), an answer with result 66 (-1 cancel, -3 decline), and the request for the next file.
 */
final class FileTransferPacket2 extends OutgoingPacket {

    private FileTransferPacket2(final long session, final PairList body) {
        super(session, ServiceCode.Y7_FILETRANSFERACCEPT, PresenceStatus.AVAILABLE, body);
    }

    /**
     * Shared by all three factories, so the first three keys and their order are the same in every
     * packet of this class.
     */
    private static PairList newTransferBody(final YimUserUid own, final YimUserUid remote, final String id) {
        final PairList body = newBody(6);
        body.add(1, own);
        body.add(5, remote);
        body.add(265, id);
        return body;
    }

    static OutgoingPacket newFileTransfer(final long session, final YimUserUid own, final YimUserUid remote,
                                          final String id, final String names, final String sizes) {
        final PairList body = newTransferBody(own, remote, id);
        // Names and sizes each go as a single string; no per-file keys are repeated. Key 249 is
        // fixed at 3.
        body.add(27, names);
        body.add(28, sizes);
        body.add(249, 3);
        return new FileTransferPacket2(session, body);
    }

    static OutgoingPacket newAction(final long session, final int action, final YimUserUid own, final YimUserUid remote,
                                    final String id) {
        final PairList body = newTransferBody(own, remote, id);
        // The action code goes unchanged into key 66, and nothing else follows the common keys.
        body.add(66, action);
        return new FileTransferPacket2(session, body);
    }

    static OutgoingPacket newTransferRequest(final long session, final YimUserUid own, final YimUserUid remote,
                                             final String id) {
        final PairList body = newTransferBody(own, remote, id);
        // Only the flag 271 = 1 follows the common keys. There is no result key 66 and no file
        // data.
        body.add(271, 1);
        return new FileTransferPacket2(session, body);
    }
}

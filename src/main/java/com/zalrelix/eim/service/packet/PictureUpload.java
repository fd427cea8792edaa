/*
 * Outgoing picture-upload request addressed to the given uid under both keys 1 and 5, whose
 * content is a single fixed byte returned through PictureContent.getBytes. buildPacket writes its
 * pairs in a fixed order, and keys 27 and 28 each appear twice.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.packet.Packet.PairList;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Random;

final class PictureUpload extends OutgoingPacket implements PictureContent {
    // OUT: PictureUpload

    private static final byte[] CONTENT = { 0x79 };

    PictureUpload(long seqPacket, YimUserUid recipient) {
        super(seqPacket, ServiceCode.PICTURE_UPLOAD, PresenceStatus.AVAILABLE, buildPacket(recipient));
    }

    private static final PairList buildPacket(YimUserUid recipient) {
        PairList list = Packet.newBody(9);

        list.add(1, recipient);
        list.add(5, recipient);

        list.add(27, "");
        list.add(28, "0");
        list.add(29, "");
        list.add(38, "");
        // The second key 28 carries the content length, which is 1 here.
        list.add(28, CONTENT.length);
        // nextInt(100) yields 0 to 99, so the name ranges from ypt900.tmp to ypt999.tmp; a new
        // Random is created on each call.
        list.add(27, "ypt" + (900 + new Random().nextInt(100)) + ".tmp");
        list.add(14, "");

        return list;
    }

    /* Implementation for PictureContent */
    @Override
    public byte[] getBytes() {
        return CONTENT;
    }
}

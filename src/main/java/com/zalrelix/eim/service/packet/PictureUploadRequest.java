/*
 * Builds the owner's PICTURE_UPLOAD request, whose header pairs describe the picture while the
 * bytes travel separately and are returned by getBytes.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Outgoing PICTURE_UPLOAD posted over HTTP with the picture bytes as extra data: 1 owner, 28 size,
 * 27 file name, 14 empty.
 */
final class PictureUploadRequest extends OutgoingPacket implements ExtraDataCarrier, PictureContent {

    /**
     * Held by reference; getBytes returns this same array.
     */
    private final byte[] data;

    PictureUploadRequest(final long session, final YimUserUid own, final String fileName, final byte[] data) {
        super(session, ServiceCode.PICTURE_UPLOAD, PresenceStatus.AVAILABLE, buildBody(own, fileName, data));
        this.data = data;
    }

    private static PairList buildBody(final YimUserUid own, final String fileName, final byte[] data) {
        final PairList body = newBody(4);
        body.add(1, own);
        // The size pair is the array length, so a null data array fails here with
        // NullPointerException before the object exists.
        body.add(28, data.length);
        body.add(27, fileName);
        body.add(14, "");
        return body;
    }

    public byte[] getBytes() {
        return data;
    }
}

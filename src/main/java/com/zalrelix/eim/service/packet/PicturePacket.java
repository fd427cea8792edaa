/*
 * Builds the PICTURE service packet for a recipient, with AVAILABLE status. Share type 2 adds the
 * URL under key 20 and the checksum under key 192 after the sender, the recipient and key 13 set
 * to 2. Share type 0 sends only those first three pairs, and any other type throws
 * IllegalArgumentException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;
import com.zalrelix.eim.util.EIMChecksum;

import java.net.URL;

final class PicturePacket extends OutgoingPacket {

	PicturePacket(long session, YimUserUid sender, YimUserUid recipient, int shareType, URL url, EIMChecksum checksum) {
		super(session, ServiceCode.PICTURE, PresenceStatus.AVAILABLE, buildPictureBody(sender, recipient, shareType, url, checksum));
	}
	
    private static PairList buildPictureBody(YimUserUid sender, YimUserUid recipient, 
    		int shareType, URL url, EIMChecksum checksum) {
    	// url and checksum are read only for type 2, so with type 0 they may be null.
    	final boolean isDownload;
    	switch (shareType) {
    	case 2:
    		isDownload = true;
    		break;
    	case 0:
    		isDownload = false;
    		break;
    	default:
    		throw new IllegalArgumentException("Cannot send type picture share=" + shareType);
    	}
    	final PairList body = newBody(5);

        body.add(1, sender);
        body.add(5, recipient);
        body.add(13, 2);
        if (isDownload) {
	        body.add(20, url);
	        body.add(192, checksum.getChecksum());
        }
        return body;
    }
}

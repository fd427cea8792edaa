/*
 * Builds the IDLE service packet for a recipient, with AVAILABLE status. Its three pairs, key 2
 * twice and then key 0, are encoded in the order they were added.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

public class IdlePresencePacket extends OutgoingPacket {

	public IdlePresencePacket(long session, YimUserUid recipient) {
		super(session, ServiceCode.IDLE, PresenceStatus.AVAILABLE, buildStatusBody(recipient));
	}
	
	private static PairList buildStatusBody(YimUserUid recipient) {
    	final PairList body = newBody(3);
    	body.add(2, recipient);
    	body.add(2, " 1");
    	body.add(0, recipient);
    	return body;
	}

}

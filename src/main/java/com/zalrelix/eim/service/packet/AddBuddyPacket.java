/*
 * Builds the outgoing add-buddy request. create fills a pair body with the sender, the target
 * group, an optional message and optional labels, then the buddy uid, and passes it to the private
 * constructor with AVAILABLE status. For protocol version 0x0F and above, the buddy entry is
 * wrapped in USER_SEPARATOR marker pairs taken from ContactListPacket, with key 334 set to 0 after
 * the uid.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

final class AddBuddyPacket extends OutgoingPacket {

	private AddBuddyPacket(long session, PairList pairs) {
		super(session, ServiceCode.ADDBUDDY, PresenceStatus.AVAILABLE, pairs);
	}
	
    static AddBuddyPacket create(long session, int protocolVersion, 
    		YimUserUid sender, YimUserUid uidBuddy, Group group, 
    		String idMessage, String label, String toLabel) {
    	final PairList body = newBody(13);

    	body.add(1, sender);
    	body.add(65, group);
    	// Key 97 is written only together with a message, so a null idMessage leaves out both
    	// pairs.
    	if (null != idMessage) {
	    	body.add(97, true);
	    	body.add(14, idMessage);
    	}
        if (null != label) {
        	body.add(216, label);
        }
        if (null != toLabel) {
        	body.add(254, toLabel);
        }
        // Order matters: the opening markers 302 and 300 go before key 7 and the closing markers
        // 301 and 303 go after it, so the uid sits inside the marked entry.
        if (protocolVersion >= 0x0F) {
	    	body.add(302, ContactListPacket.USER_SEPARATOR);
	    	body.add(300, ContactListPacket.USER_SEPARATOR);
        }
        body.add(7, uidBuddy);
        if (protocolVersion >= 0x0F) {
        	body.add(334, 0);
        	body.add(301, ContactListPacket.USER_SEPARATOR);
        	body.add(303, ContactListPacket.USER_SEPARATOR);
        }
        
        return new AddBuddyPacket(session, body);
    }

}

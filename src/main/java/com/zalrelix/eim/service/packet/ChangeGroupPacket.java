/*
 * Builds the request that moves a buddy from one group to another. The constructor checks both
 * groups and assembles the body before the OutgoingPacket constructor runs, with AVAILABLE status.
 * The buddy uid and the old and new groups sit between opening pairs 302 and 300 and closing pairs
 * 301 and 303, each carrying 240.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

public class ChangeGroupPacket extends OutgoingPacket {

	ChangeGroupPacket(long session, YimUserUid sender, YimUserUid buddyUid, Group oldGroup, Group newGroup) {
		super(session, ServiceCode.Y7_CHANGE_GROUP, PresenceStatus.AVAILABLE, buildChangeGroupBody(sender, buddyUid, oldGroup, newGroup));
	}
	
	/**
	 * Throws NullPointerException for a null group and IllegalArgumentException when both groups
	 * are equal, so every built move names two distinct groups.
	 */
	private static PairList buildChangeGroupBody(YimUserUid sender, YimUserUid buddyUid, Group oldGroup, Group newGroup) {
    	if (null == oldGroup) {
    		throw new NullPointerException("Old group");
    	}
    	if (null == newGroup) {
    		throw new NullPointerException("New group");
    	}
    	if (newGroup.equals(oldGroup)) {
    		throw new IllegalArgumentException("Groups are equals" + newGroup);
    	}
    	final PairList body = newBody(8);
    	
    	body.add(1, sender);
    	body.add(302, 240);
    	body.add(300, 240);
    	
    	body.add(7, buddyUid);
    	body.add(224, oldGroup);
    	body.add(264, newGroup);
    	
    	body.add(301, 240);
    	body.add(303, 240);
    	
    	
    	return body;
	}
}

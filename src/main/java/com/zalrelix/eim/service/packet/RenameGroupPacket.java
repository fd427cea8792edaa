/*
 * Builds the GROUPRENAME packet with AVAILABLE status: the user under key 1, the old group id
 * under key 65 and the new one under key 67.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

public final class RenameGroupPacket extends OutgoingPacket {

	RenameGroupPacket(long session, YimUserUid user, ContactId oldName, ContactId newName) {
		super(session, ServiceCode.GROUPRENAME, PresenceStatus.AVAILABLE, buildRenameBody(user, oldName, newName));
	}
	
    /**
     * Both names must be non-null, because getUid is called on each.
     */
    private static PairList buildRenameBody(YimUserUid user, ContactId oldName, ContactId newName) {
        final PairList body = newBody(3);

        body.add(1, user);
        body.add(65, oldName.getUid());
        body.add(67, newName.getUid());

        return body;
    }

}

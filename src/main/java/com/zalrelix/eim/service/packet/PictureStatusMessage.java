/*
 * Builds an outgoing PICTURE_STATUS packet that announces a user's picture share type, after
 * PictureShare has validated the type.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PictureShare;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

final class PictureStatusMessage extends OutgoingPacket
{
	private PictureStatusMessage(final long packetId, final Packet.PairList builder)
	{
		super(packetId, ServiceCode.PICTURE_STATUS, PresenceStatus.AVAILABLE, builder);
	}
	
	static PictureStatusMessage create(final long packetId, final YimUserUid userUid, final int type)
	{
		// An invalid type throws IllegalArgumentException before any body is built, so no packet
		// exists for it.
		if(false==PictureShare.isValidShareType(type))
			throw new IllegalArgumentException("type share: "+type);
		final Packet.PairList builder=Packet.newBody(2);
		builder.add(3, userUid);
		builder.add(213, type);
		return new PictureStatusMessage(packetId, builder);
	}
}

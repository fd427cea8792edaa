/*
 * Builds an outgoing CONFIRMATION packet sent with AVAILABLE status. Its body is built by a static
 * helper, so the constructor can hand a finished body straight to the superclass call.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

public class ConfirmationMessage extends OutgoingPacket
{
	public ConfirmationMessage(final long packetId,final YimUserUid senderUid, final YimUserUid recipientUid,
		final String message, final int ftId)
	{
		super(packetId, ServiceCode.CONFIRMATION, PresenceStatus.AVAILABLE, buildConfirmation(senderUid, recipientUid, message, ftId));
	}

	/**
	 * Adds six key/value pairs in a fixed order. The key 430 pair, which holds the message text,
	 * sits between the 302 and 303 pairs, and both of those carry 430 as their value.
	 */
	private static final Packet.PairList buildConfirmation(final YimUserUid senderUid, final YimUserUid recipientUid, final String message, final int ftId)
	{
		final Packet.PairList builder=Packet.newBody(5);
		builder.add(1, senderUid);
		builder.add(5, recipientUid);
		builder.add(302, 430);
		builder.add(430, message);
		builder.add(303, 430);
		builder.add(450, ftId);
		return builder;
	}
}

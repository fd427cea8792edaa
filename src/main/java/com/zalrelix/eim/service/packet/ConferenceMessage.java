package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Iterator;
import java.util.Set;

final class ConferenceMessage extends OutgoingPacket
{
	private ConferenceMessage(final long packetId, final ServiceCode messageCode, final Packet.PairList builder)
	{
		super(packetId, messageCode, PresenceStatus.AVAILABLE, builder);
	}


	/**
	 * Capacity is the recipient count plus the fixed pairs, for example 3 invitees plus 7 gives
	 * 10; a null set reserves only the fixed count.
	 */
	private static final Packet.PairList newBuilder(final int reservedCapacity, final Set listRecipient)
	{
		return newBody(null!=listRecipient ? listRecipient.size()+reservedCapacity : reservedCapacity);
	}

	/**
		Initiates group conference

		@param senderUid - user who send invite
		@param conferenceId - conference ID
		@param newConference - TRUE if starting a new conference, FALSE if adding users to an existing one
		@param subject subject
		@param listInvitee - list of invitees
		@param listUidParticipant - list of existing participants
		@param message - message text
	*/
	static final OutgoingPacket invite(final long packetId, final YimUserUid senderUid, final ConferenceId conferenceId, final boolean newConference, final String subject, final Set listInvitee, final Set listUidParticipant, String message)
	{
		// A null set throws NullPointerException here, and an empty one throws
		// IllegalArgumentException.
		if(listInvitee.size()<=0)
			throw new IllegalArgumentException("Empty list with invite users");

		final Packet.PairList builder=newBuilder(7, listInvitee);
		builder.add(1, senderUid); // sender
		// Key 50 is sent only when a new conference is started.
		if(newConference)
			builder.add(50, senderUid);
		builder.add(57, conferenceId);
		if(null==message)
			message="";
		builder.add(58, message);
		builder.add(97, true); // UTF-8 flag
		if(null!=subject)
			builder.add(233, subject);

		// Invitees go under key 52 for a new conference and under key 51 when adding to an
		// existing one.
		final int key=(newConference ? 52 : 51);
		for(Iterator iter=listInvitee.iterator();iter.hasNext();)
		{
			final YimUserUid uidInvitee=(YimUserUid)iter.next();
			builder.add(key, uidInvitee);
		}
		// Existing participants are listed under key 53 only when adding to an existing
		// conference.
		if(!newConference)
		{
			if(null!=listUidParticipant && listUidParticipant.size()>0)
			{
				// This removes the sender from the caller's set, so the caller sees the change.
				listUidParticipant.remove(senderUid);
				for(final Iterator iter=listUidParticipant.iterator();iter.hasNext();)
				{
					final YimUserUid uidParticipant=(YimUserUid)iter.next();
					builder.add(53, uidParticipant);
				}
			}
			else
			{
				// A missing participant list is only logged, and the invite is still sent.
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_CONF, "No participant in existing conference "+conferenceId);
			}
		}
		builder.add(13, 0); // status:offline
		// The opcode follows the same flag as keys 50, 51 and 52, so they must stay in step.
		return new ConferenceMessage(packetId, newConference ? ServiceCode.CONFINVITE : ServiceCode.CONFADDINVITE, builder);
	}

	/**
		User notification about logon in conference

		@param senderUid - user who login
		@param conferenceId - conference ID
		@param listUidParticipant - users in conference
	*/
	static final OutgoingPacket logon(final long packetId, final YimUserUid senderUid, final ConferenceId conferenceId, final Set listUidParticipant)
	{
		// A null or empty participant set is allowed; the packet then holds only sender and
		// conference id.
		final Packet.PairList builder=newBuilder(2, listUidParticipant);
		builder.add(1, senderUid); // sender
		builder.add(57, conferenceId);
		if(null!=listUidParticipant && listUidParticipant.size()>0)
		{
			for(final Iterator iter=listUidParticipant.iterator();iter.hasNext();)
			{
				final YimUserUid userUid=(YimUserUid)iter.next();
				builder.add(3, userUid);
			}
		}
		return new ConferenceMessage(packetId, ServiceCode.CONFLOGON, builder);
	}

	/**
		Declines a conference invitation

		@param senderUid - user who decline
		@param conferenceId - conference ID
		@param listInviterUid - inviters
		@param message - value to decline invitation
	*/
	static final OutgoingPacket decline(final long packetId, final YimUserUid senderUid, final ConferenceId conferenceId, final Set listInviterUid, String message)
	{
		final Packet.PairList builder=newBuilder(3, listInviterUid);
		builder.add(1, senderUid); // sender
		builder.add(57, conferenceId);
		if(null!=listInviterUid && listInviterUid.size()>0)
		{
			for(final Iterator iter=listInviterUid.iterator();iter.hasNext();)
			{
				final YimUserUid userUid=(YimUserUid)iter.next();
				builder.add(3, userUid);
			}
		}
		// A null reason is sent as an empty string, so key 14 is always present.
		if(null==message)
			message="";
		builder.add(14, message);
		return new ConferenceMessage(packetId, ServiceCode.CONFDECLINE, builder);
	}

	/**
		Message within conference

		@param senderUid - user who send message
		@param conferenceId - conference ID
		@param listParticipant - users in conference
		@param message - message text
	*/
	static final OutgoingPacket message(final long packetId, final YimUserUid senderUid, final ConferenceId conferenceId, final Set listParticipant, final String message)
	{
		if(null==message)
			throw new NullPointerException("text");
		if(null==listParticipant)
			throw new NullPointerException("listUidParticipant");
		// The sender is removed from the caller's set before the size check, so a set holding only
		// the sender throws.
		listParticipant.remove(senderUid);
		if(listParticipant.size()<=0)
			throw new IllegalArgumentException("empty list with participants");

		final Packet.PairList builder=newBuilder(4, listParticipant);
		builder.add(1, senderUid); // sender
		builder.add(57, conferenceId);
		for(final Iterator iter=listParticipant.iterator();iter.hasNext();)
		{
			final YimUserUid userUid=(YimUserUid)iter.next();
			builder.add(53, userUid);
		}
		builder.add(97, true); // UTF-8 flag
		builder.add(14, message);
		return new ConferenceMessage(packetId, ServiceCode.CONFMSG, builder);
	}

	/**
		User notification about logoff in conference

		@param senderUid - user who logoff
		@param conferenceId - conference ID
		@param listUidParticipant - users in conference
	*/
	static final OutgoingPacket logoff(final long packetId, final YimUserUid senderUid, final ConferenceId conferenceId, final Set listUidParticipant)
	{
		// Same layout as logon, differing only in the opcode.
		final Packet.PairList builder=newBuilder(2, listUidParticipant);
		builder.add(1, senderUid); // sender
		builder.add(57, conferenceId);
		if(null!=listUidParticipant && listUidParticipant.size()>0)
		{
			for(final Iterator iter=listUidParticipant.iterator();iter.hasNext();)
			{
				final YimUserUid userUid=(YimUserUid)iter.next();
				builder.add(3, userUid);
			}
		}
		return new ConferenceMessage(packetId, ServiceCode.CONFLOGOFF, builder);
	}
}

/*
 * Wraps the owner's presence status as an event. From an incoming LIST packet it becomes a Login
 * event whose status is made from the packet state with zero stealth and empty text. Built
 * directly from a given status, it becomes a StateUpdateOwner event.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus2;
import com.zalrelix.eim.service.yim.ServiceCode;

public final class StateUpdateOwnerMessage extends UnknownEvent
{
	private final PresenceStatus2	status;


	StateUpdateOwnerMessage(final IncomingPacket packet)
	{
		super(EventType.Login, packet.getState());
		final ServiceCode action=packet.getAction();
		// Any action other than LIST throws IllegalArgumentException, after the superclass call
		// has already run.
		if(ServiceCode.LIST!=action)
			throw new IllegalArgumentException("Invalid action: "+action);
		this.status=new PresenceStatus2(getState(), 0, "", null);
	}

	public StateUpdateOwnerMessage(final PresenceStatus2 status)
	{
		super(EventType.StateUpdateOwner, status.getState());
		this.status=status;
	}

	public PresenceStatus2 getStatus()
	{
		return status;
	}

	@Override
	public String toString()
	{
		return super.toString()+"\nstatus="+status;
	}
}

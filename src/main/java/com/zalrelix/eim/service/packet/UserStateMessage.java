/*
 * Parses incoming presence packets (logon, logoff, away, back, status updates, user stat and new
 * contact) into a set of YimPresence entries, one per user named. The pairs list users one after
 * another: each key 7 starts a new user, and the fields gathered since the previous key 7 are
 * turned into a presence by parseUser and then reset. The last user is flushed after the loop. For
 * LOGON packets, a count that differs from key 8 is logged.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.yim.PictureShare;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.PresenceStatus2;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimPresence;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public final class UserStateMessage extends ParsedPacket
{
	/**
	 * The LinkedHashSet keeps users in packet order. An entry equal to one already added is not
	 * stored, and the first one stays.
	 */
	private final Set users;

	UserStateMessage(final IncomingPacket packet, final YimUidFactory userUidFactory)
	{
		super(EventType.StateUpdateUser, packet);
		this.users=parseUsers(packet, userUidFactory);
	}

	@Override
	boolean accepts(final ServiceCode action)
	{
		return ServiceCode.LOGON==action || ServiceCode.ISBACK==action
			|| ServiceCode.ISAWAY==action || ServiceCode.Y6_STATUS_UPDATE==action
			|| ServiceCode.Y8_STATUS==action
			|| ServiceCode.LOGOFF==action || ServiceCode.USERSTAT==action
			|| ServiceCode.NEWCONTACT==action;
	}

	public Set getUsers()
	{
		return users;
	}

	private static final Set parseUsers(final IncomingPacket packet, final YimUidFactory userUidFactory)
	{
		final Enumeration enumeration=packet.pairs();
		final Set listUsers=new LinkedHashSet();

		String userName=null;
		PresenceStatus state=null;
		String statusMessage=null;
		int stealth=0;
		int online=-1;
		boolean clearTimestamp=false;
		long idle_seconds=0;
		Date idle_timestamp=null;
		int total=-1;
		boolean sentIn=true;
		String id=null;
		String path=null;
		int shareType=-1;
		int minAttempt=userUidFactory.getMinAttempt();
		int avatarUpdateSupport=0;
		for(;enumeration.hasMoreElements();)
		{
			final Packet.Pair pair=(Packet.Pair)enumeration.nextElement();
			final int key=pair.getKey();
			switch(key)
			{
				case 7:
				{
					// Flushes the user gathered so far before starting the next. Any failure for
					// that user is logged and the user skipped, so the rest of the packet is still
					// parsed.
					if(null!=userName)
					{
						try
						{
							final YimPresence userState=parseUser(userUidFactory, packet.getAction(), userName, minAttempt, state, clearTimestamp, idle_timestamp, online, sentIn, statusMessage, avatarUpdateSupport, stealth,shareType, id, path);
							final boolean added=listUsers.add(userState);
							if(logParseEnabled)
								if(!added)
									EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Receive 2 different updates for same user: "+userState);
						}
						catch(Exception ex)
						{
							EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, ex);
						}
					}
					// Every per-user field returns to its initial value so nothing carries over
					// from the previous user. total is packet-wide and is not reset.
					userName=pair.getValue();
					state=null;
					statusMessage=null;
					stealth=0;online=-1;
					clearTimestamp=false;
					idle_timestamp=null;
					sentIn=true;
					path=null;
					id=null;
					shareType=-1;
					minAttempt=userUidFactory.getMinAttempt();
					avatarUpdateSupport=0;
				}
				break;
				case 8:
				{
					total=pair.getIntValueOr(-1);
				}
				break;
				case 17: // online status
				{
					// Keys 17 and 13 both set online, and the later one for a user wins. A false
					// or unreadable key 17 gives 0, which parseUser turns into OFFLINE.
					online=(pair.getBooleanValueOr(false)?1:0);
				}
				break;
				// Keys 0, 1 and 11 are skipped without being logged as unused.
				case 0:
				case 1:
				case 11:
				{
					break;
				}
				case 10:
					try
					{
						// If fromValue throws, the failure is logged and state keeps its previous
						// value, possibly null, which parseUser then derives from the action.
						state=PresenceStatus.fromValue(pair.getIntValue());
					}
					catch(ProtocolException2 ex)
					{
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, ex);
						break;
					}
					break;
				case 244:
					avatarUpdateSupport=pair.getIntValueOr(0);
					break;
				case 19: // status message
					statusMessage=pair.getValue();
					break;
				case 47:
					stealth=pair.getIntValueOr(0);
					break;
				case 192:
					path=pair.getValue();
					break;
				case 138:
					clearTimestamp=pair.getBooleanValueOr(true);
					break;
				case 137:
				{
					idle_seconds=pair.getLongValueOr(0);
					long deltaMillis;
					// Multiplying seconds by 1000 could overflow, so values at or above
					// Long.MAX_VALUE/1000 are clamped. For example, 300 seconds gives a delta of
					// 300000 ms.
					if(idle_seconds<Long.MAX_VALUE/1000)
						deltaMillis=idle_seconds*1000;
					else
					{
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Too large idle time: "+idle_seconds);
						deltaMillis=Long.MAX_VALUE;
					}
					// The timestamp is fixed from the current time when the pair is read, not when
					// the user is flushed.
					idle_timestamp=EIMManagerDate.getInstance().getDateWithDeltaFromNow(deltaMillis);
					break;
				}
				case 97: // UTF-8 flag
					sentIn=pair.getBooleanValueOr(false);
					break;
				case 197: // ID
					id=pair.getValue();
					break;
				case 213:
					shareType=pair.getIntValueOr(-1);
					break;
				case 13: // status
				{
					online=pair.getIntValueOr(0);
				}
				break;
				case 241: // MSID
					minAttempt=pair.getIntValueOr(minAttempt);
					break;
				default:
				{
					if(logUnusedEnabled)
						logUnused(packet.getAction(), pair);
				}
					break;
			}// end switch by pair code
		}
		// Flushes the final user, which no later key 7 would otherwise emit.
		if(null!=userName)
		{
			try
			{
				final YimPresence userState=parseUser(userUidFactory, packet.getAction(), userName, minAttempt, state, clearTimestamp, idle_timestamp, online, sentIn, statusMessage, avatarUpdateSupport, stealth,shareType, id, path);
				final boolean added=listUsers.add(userState);
				if(logParseEnabled)
					if(!added)
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Receive 2 different updates for same user: "+userState);
			}
			catch(Exception ex)
			{
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, ex);
			}
		}

		// total stays -1 when key 8 is absent, and a set size is never negative, so a LOGON packet
		// without key 8 always logs this warning.
		if(total!=listUsers.size())
			if(packet.getAction()==ServiceCode.LOGON)
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Expected user count "+total+" differs from received: "+listUsers.size());
		return listUsers;
	}

	private static final YimPresence parseUser(final YimUidFactory userUidFactory, final ServiceCode action, final String userName, final int minAttempt, PresenceStatus state, final boolean clearTimestamp, Date idleSince, final int online, final boolean protocolUtf8, final String message, final int avatarUpdateSupport, final int stealth, final int shareType, final String id, final String path) throws ProtocolException2
	{
		// With no state from key 10, LOGOFF implies OFFLINE and LOGON implies AVAILABLE. Any other
		// action throws, and the caller logs it and skips that user.
		if(null==state)
			switch(action)
			{
				case LOGOFF:
					state=PresenceStatus.OFFLINE;
					break;
				case LOGON:
					state=PresenceStatus.AVAILABLE;
					break;

				default:
					throw new IllegalArgumentException("Undefined state in action "+action+" for "+userName);
			}
		// An idle timestamp survives only when the state is idle and key 138 did not ask to clear
		// it. Otherwise it is dropped, with a warning if one had been received.
		if(!state.isIdle() || true==clearTimestamp)
		{
			if(null!=idleSince)
				if(EIMLogger.getLogger().canLogWarn(EIMLogger.Loc.YIM_PROTO))
					EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Clear idle timestamp: "+idleSince+" for state: "+state);
			idleSince=null;
		}
		
		// online stays -1 when neither key 13 nor key 17 appeared, so only an explicit 0 forces
		// OFFLINE, overriding the earlier state. This runs after the idle check, so an idle user
		// reported offline keeps its idle timestamp.
		if(0==online)
			state=PresenceStatus.OFFLINE;
		// The status text is checked against the UTF-8 flag from key 97, which is true when the
		// key is absent.
		final String captchaRequest=checkUtf(message, protocolUtf8);
		final PresenceStatus2 status=new PresenceStatus2(state, stealth, captchaRequest, idleSince);
		final PictureShare pictureShare;
		// A picture share is attached only when key 213 supplied a type; -1 means none.
		if(shareType!=-1) {
			pictureShare = new PictureShare(shareType, path, id);
		} else {
			pictureShare = null;
		}
		final YimUserUid user=userUidFactory.createUidWithProtocol(userName, minAttempt);
		return new YimPresence(user, status, avatarUpdateSupport, pictureShare);
	}

	@Override
	public String toString()
	{
		return super.toString()+'\n'+DbgEx.toString("listUser=", users, 0);
	}

}

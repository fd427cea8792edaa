/*
 * Turns an incoming ADDBUDDY or REMBUDDY packet into a contact-list result. parse walks the
 * key/value pairs, resolves the initiator, target user and group through a YimUidFactory, and
 * passes them with the raw result code to the private constructor. isSuccess judges the outcome
 * from that code, the action, and whether user and group were resolved. For failures, toReason
 * maps the code to a Reason used by describeError.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.IMessage.Reason;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

/**
	Parser for message with addbuddy/removebuddy action
*/
public final class ContactListResult extends ParsedPacket implements RecipientHolder
{
	/**
	 * Result codes read from key 66. RESULT_UNSET matches the -1 that parse keeps when the key is
	 * absent or unreadable.
	 */
	static final int RESULT_UNSET=-1;
	static final int RESULT_OK=0;
	static final int RESULT_ALREADY_IN_GROUP=2;
	static final int RESULT_INVALID_USER=3;

	private final YimUserUid user;
	private final YimUserUid initiator;
	private final Group	group;
	private final int result;
	private final int authorized;


	private ContactListResult(final IncomingPacket packet, final int result, final YimUserUid user, final YimUserUid initiator, final Group group, final int authorized)
	{
		// toMessageType throws IllegalArgumentException for any action other than ADDBUDDY or
		// REMBUDDY, so construction fails before any field is set.
		super(toMessageType(packet.getAction()), packet);
		this.user=user;
		this.initiator=initiator;
		this.group=group;
		this.result=result;
		this.authorized=authorized;
	}

	@Override
	boolean accepts(final ServiceCode action)
	{
		return ServiceCode.ADDBUDDY==action || ServiceCode.REMBUDDY==action;
	}

	public final YimUserUid getUser()
	{
		return user;
	}

	/**
	 * The recipient reported through RecipientHolder is the initiator from key 1, not the contact
	 * user being added or removed.
	 */
	public YimUserUid getRecipient()
	{
		return initiator;
	}

	public final Group getGroup()
	{
		return group;
	}

	public final String describeError()
	{
		// Only meaningful once isSuccess has returned false; calling it on a success throws
		// IllegalStateException.
		if(isSuccess())
			throw new IllegalStateException("Not error");
		return "Cannot perform "+getEventType()+" for user '"+getUser()+"' and group '"+getGroup()+"' ServerError='"+getReason().toString()+"' ["+result+']';
	}

	public final Reason getReason()
	{
		return toReason(result);
	}

	/**
	 * Codes 3 and 2 get specific reasons. Every other code, including 0 and -1, falls to the
	 * generic contact-list error, so callers check isSuccess first.
	 */
	static final Reason toReason(final int result)
	{
		final Reason reason;
		switch(result)
		{
			case RESULT_INVALID_USER:
				reason=Reason.CL_INVALID_USER;
				break;
			case RESULT_ALREADY_IN_GROUP:
				reason=Reason.CL_USER_ALREADY_OR_NOT_IN_GROUP;
				break;

			default:
				reason=Reason.CL_CONTACT_LIST_ERROR;
		}
		return reason;
	}

	public final boolean isSuccess()
	{
		// By operator precedence this reads (OK, or ALREADY_IN_GROUP on ADDBUDDY) and user and
		// group both non-null. For example, result 2 on REMBUDDY fails, while result 2 on ADDBUDDY
		// with a resolved user and group succeeds.
		return (RESULT_OK==this.result || RESULT_ALREADY_IN_GROUP==this.result && getAction()==ServiceCode.ADDBUDDY) && null!=this.user && null!=this.group;
	}

	public final int getAuthorized()
	{
		return authorized;
	}

	@Override
	public String toString()
	{
		return super.toString()+"\nuser="+user+", group='"+group+'\''+", result="+result+", authorized="+authorized;
	}

	private static final EventType toMessageType(final ServiceCode action)
	{
		final EventType messageType;
		switch(action)
		{
			case ADDBUDDY:
				messageType=EventType.ContactAdd;
				break;
			case REMBUDDY:
				messageType=EventType.ContactRemove;
				break;

			default:
				throw new IllegalArgumentException("Invalid action: "+action);
		}
		return messageType;
	}

	static ParsedPacket parse(final IncomingPacket packet, final YimUidFactory userUidFactory)
	{
		final Enumeration enumeration=packet.pairs();
		String userName=null;
		int authorized=-1;
		int result=-1;
		final Group group;
		YimUserUid initiator=null;
		// Starts at the factory minimum and may be replaced by key 241. It is only used after the
		// loop, so key 241 counts wherever it appears relative to key 7.
		int attempt4group=userUidFactory.getMinAttempt();
		{
			Group group0=null;
			for(;enumeration.hasMoreElements();)
			{
				final Packet.Pair pair=(Packet.Pair)enumeration.nextElement();
				final int key=pair.getKey();
				switch(key)
				{
					case 1:
						initiator=userUidFactory.tryCreateUid(pair.getValue(), initiator);
						break;
					case 7:
						userName=pair.getValue();
						break;
					case 65: // contacts group name
						group0=userUidFactory.groupOrDefault(pair.getValue(), group0);
						break;
					case 66: // result code
						// A missing or unreadable code leaves -1, which isSuccess treats as
						// failure and toReason maps to the generic error.
						result=pair.getIntValueOr(-1);
						break;
					case 223:
						authorized=pair.getIntValueOr(-1);
						break;
					case 241:
						attempt4group=pair.getIntValueOr(attempt4group);
						break;
					default:
					{
						if(logUnusedEnabled)
							logUnused(packet.getAction(), pair);
					}
						break;
				}// end switch by pair code
			}
			group=group0;
		}
		// The user is built only after every pair is read, with null as the fallback value. A null
		// user makes isSuccess false.
		final YimUserUid user=userUidFactory.tryCreateUidWithProtocol(userName, attempt4group, null);
		return new ContactListResult(packet, result, user, initiator, group, authorized);
	}
}

/*
 * Parses an incoming Y7_FILETRANSFERACCEPT packet into a file-transfer event carrying sender,
 * recipient, file name, id token and relay token. parse collects these from the pairs together
 * with three action codes. Packets lacking a sender, recipient or id token are rejected with
 * ProtocolException2. The event type then comes from the first action code present, checked in the
 * order key 66, key 271, key 249.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

public class FileTransferAccept extends ParsedPacket implements RecipientHolder
{
	static final int FLAG=1;
	private final YimUserUid	recipient;
	private final YimUserUid	sender;
	private final String	fileName;
	private final String	idToken;
	private final String	relayToken;

	private FileTransferAccept(final EventType eventType, final IncomingPacket packet, final YimUserUid recipient, final YimUserUid sender, final String fileName, final String idToken, final String relayToken)
	{
		super(eventType, packet);

		this.recipient=recipient;
		this.sender=sender;
		this.fileName=fileName;
		this.idToken=idToken;
		this.relayToken=relayToken;
	}

	@Override
	boolean accepts(final ServiceCode action)
	{
		return ServiceCode.Y7_FILETRANSFERACCEPT==action;
	}

	@Override
	public YimUserUid getRecipient()
	{
		return recipient;
	}

	public YimUserUid getSender()
	{
		return sender;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getIdToken()
	{
		return idToken;
	}

	public String getRelayToken()
	{
		return relayToken;
	}

	static final FileTransferAccept parse(final IncomingPacket packet, final YimUidFactory userUidFactory) throws ProtocolException2
	{
		YimUserUid sender=null;
		YimUserUid recipient=null;
		String fileName=null;
		String idToken=null;
		String relayToken=null;
		// Integer.MAX_VALUE marks an action code as absent. An unreadable value keeps it too,
		// because the current value is passed as the fallback.
		int actionFTAccept=Integer.MAX_VALUE;
		int actionFTData=Integer.MAX_VALUE;
		int actionFTNext=Integer.MAX_VALUE;
		for(Enumeration enumeration=packet.pairs();enumeration.hasMoreElements();)
		{
			final Packet.Pair pair=(Packet.Pair)enumeration.nextElement();
			final int key=pair.getKey();
			switch(key)
			{
				case 4: // YMSG_X_FROM_USER
					sender=userUidFactory.tryCreateUidWithProtocol(pair.getValue(), userUidFactory.getDefaultVersion(), sender);
					break;
				case 5: // YMSG_X_TARGET_USER
					recipient=userUidFactory.tryCreateUid(pair.getValue(), recipient);
					break;
				case 27: // YMSG_X_P5_FILE_NAME
					fileName=pair.getValue();
					break;
				case 66: // YMSG_X_Y5_CONF_STATUS
					actionFTAccept=pair.getIntValueOr(actionFTAccept);
					break;
				case 249: // YMSG_X_Y5_FT_INFO_ACTION
					actionFTData=pair.getIntValueOr(actionFTData);
					break;
				case 251: // YMSG_X_Y5_RELAY
					relayToken=pair.getValue();
					break;
				case 265: // YMSG_X_Y7_FT_ID
					idToken=pair.getValue();
					// A null or empty id token is rejected as soon as its pair is seen, without
					// waiting for the end of the loop.
					if(null==idToken||!(idToken.length()>0))
						throw new ProtocolException2("Invalid FT id token "+pair);
					break;
				case 271: // YMSG_X_Y5_NEXT_ACTION
					actionFTNext=pair.getIntValueOr(actionFTNext);
					break;
				default:
					if(logUnusedEnabled)
						logUnused(packet.getAction(), pair);
			}
		}
		if(null==sender)
			throw new ProtocolException2("FT Sender is not provided");
		if(null==recipient)
			throw new ProtocolException2("FT Recipient is not provided");
		if(null==idToken)
			throw new ProtocolException2("FT id token is not received");
		final EventType status;
		// Key 66 takes priority: when it is present, only -1, -2 and -3 are accepted, and the
		// other two action codes are ignored even if set.
		if(Integer.MAX_VALUE!=actionFTAccept)
			switch(actionFTAccept)
			{
				case -1:
					status=EventType.FTSessionCancelled;
					break;
				case -2:
					status=EventType.FTSessionError;
					break;
				case -3:
					status=EventType.FTSessionRejected;
					break;
				default:
					throw new ProtocolException2("Unknown FT accept action: "+actionFTAccept);
			}
		else if(Integer.MAX_VALUE!=actionFTNext)
			switch(actionFTNext)
			{
				// Reached only when key 66 is absent and key 271 is present; 1 is the only
				// next-action value accepted.
				case 1:
					status=EventType.FTFileAcceptedNext;
					break;

				default:
					throw new ProtocolException2("Unknown info next action: "+actionFTNext);
			}
		else
			switch(actionFTData)
			{
				// Reached when neither key 66 nor key 271 was present. An absent key 249 stays
				// MAX_VALUE and lands in the default branch, so every returned event names one
				// recognised action. Value 3 also requires a relay token from key 251.
				case 3:
					status=EventType.FTFileAccepted;
					if(null==relayToken)
						throw new ProtocolException2("Not defined relay token");
					break;

				default:
					throw new ProtocolException2("Unknown info action: "+actionFTData);
			}
		// fileName may still be null here, since nothing requires key 27.
		return new FileTransferAccept(status, packet, recipient, sender, fileName, idToken, relayToken);
	}
}

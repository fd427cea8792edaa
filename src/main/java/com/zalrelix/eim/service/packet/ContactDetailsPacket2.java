/*
 * Parses an incoming contact-details packet into an update event or a request event. parse walks
 * the pairs once and collects the sender text, the recipient, the identity protocol, the action
 * and the payload. It then picks the event type from the action and builds the sender uid with the
 * protocol it saw, or with the factory's minimum attempt when key 241 is absent. The result cannot
 * be changed and exposes the sender, the recipient and the data.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

public final class ContactDetailsPacket2 extends ParsedPacket implements RecipientHolder {

	/**
	 * Means no action pair was seen or its value did not parse; it falls into the default branch
	 * and fails the parse.
	 */
	private static final int NONE = -1;
	
	/**
	 * Only these two action values are accepted by parse.
	 */
	static final int UPDATE_ACTION	= 0x01;
	static final int REQUEST_ACTION = 0x03;
	
	private final YimUserUid sender;
	private final YimUserUid recipient;
	private final String data;

	private ContactDetailsPacket2(EventType type, IncomingPacket packet, YimUserUid sender, YimUserUid recipient, String data) {
		super(type, packet);
		this.sender = sender;
		this.recipient = recipient;
		this.data = data;
	}

	public YimUserUid getSender() {
		return sender;
	}
	
	public YimUserUid getRecipient() {
		return recipient;
	}
	
	public String getData() {
		return data;
	}

	@Override
	boolean accepts(ServiceCode code) {
		return ServiceCode.Y7_CONTACT_DETAILS == code;
	}

	static final ParsedPacket parse(IncomingPacket ip, YimUidFactory uidFactory) throws ProtocolException2 {
		String senderText = null;
		int protocol = uidFactory.getMinAttempt();
		
		YimUserUid recipient = null;
		int action = NONE;
		String data = null;
		
		for (final Enumeration enumerator = ip.getPairs(); enumerator.hasMoreElements();) {
			final Packet.Pair pair = (Packet.Pair) enumerator.nextElement();
			switch (pair.getKey()) {
			case 4:
				senderText = pair.getValue();
				break;
			case 5: 
				recipient = uidFactory.tryCreateUid(pair.getValue(), recipient);
				break;
			case 241: // YAHOO_IDENTITY_PROTOCOL
				protocol = pair.getIntValueOr(protocol);
				break;
			case 13:
				// A non-numeric action becomes NONE instead of throwing here, and is rejected
				// below.
				action = pair.getIntValueOr(NONE); 
				break;
			case 280:
				data = pair.getValue();
				break;
			default:
				if (logUnusedEnabled) { logUnused(ip.getAction(), pair); }
			}
		}
		final EventType type;
		// An update must carry key 280 data or it is rejected. A request may have null data. Any
		// other action, including NONE, raises ProtocolException2.
		switch (action) {
		case UPDATE_ACTION:
			type = EventType.ABUserUpdate;
			if (null == data) {
				throw new ProtocolException2("No defined contact data: " + ip);
			}
			break;
		case REQUEST_ACTION:
			type = EventType.ABUserRequest;
			break;
		default:
			throw new ProtocolException2("Unknown user details action: " + action);
		}
		// The sender is built after the loop, so key 241 applies whether it came before or after
		// key 4.
		final YimUserUid sender = uidFactory.createUidWithProtocol(senderText, protocol);
		return new ContactDetailsPacket2(type, ip, sender, recipient, data);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\nsender=").append(sender)
		.append(", recipient=").append(recipient)
		.append(", data:\n").append(data);
		return sb.toString();
	}
}

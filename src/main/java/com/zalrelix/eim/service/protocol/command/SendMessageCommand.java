package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>MSG</code> method, which sends a message
 * with a binary payload and a message type code.
 * 
 */
public class SendMessageCommand extends RequestCommand {
	
	/** Message type code <code>U</code>. */
	public static final MessageType UNSPECIFIED = new MessageType("U");
	
	/** Message type code <code>N</code>. */
	public static final MessageType NONE = new MessageType("N");
	
	/** Message type code <code>A</code>, the default. */
	public static final MessageType ACTIVE = new MessageType("A");
	
	/** Message type code <code>S</code>. */
	public static final MessageType SUSPENDED = new MessageType("S");
	
	/** Message type code <code>D</code>. */
	public static final MessageType DELETED = new MessageType("D");
	
	/**
	 * Create a new <code>MSG</code> command instance, which is sent from
	 * the specified end.
	 * 
	 * @param from the sender
	 */
	public SendMessageCommand(Endpoint from) {
		super(from);
		
		setCommand("MSG");
		// Every command starts as type A, so a later null type keeps A.
		setMessageType(ACTIVE);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected boolean hasBinaryPayload() {
		return true;
	}
	
	/**
	 * Set the defined message type, if not null.
	 * 
	 * @param type MessageType
	 */
	public void setMessageType(MessageType type) {
		// A null type leaves the current argument 0 in place.
		if (type != null) {
			setArgument(0, type.toString());
		}
	}

	/**
	 * Sets the raw payload data for this command.
	 * 
	 * @param payload the binary payload data
	 */
	public void setMessageBody(byte[] payload) {
		// The bytes become the binary payload. They are not added as an argument.
		setPayload(payload);
	}

	
	/**
	 * Instances exist only as the five constants above, because the constructor is private to this
	 * class.
	 */
	private static class MessageType {
		
		private String code;
		
		/**
		 * Create a new instance with this code.
		 * 
		 * @param code the message type code
		 */
		private MessageType(String code) {
			super();
			this.code = code;
		}
		
		/**
		 * Returns the raw code.
		 * 
		 * @return the type code.
		 */
		@Override
		public String toString() {
			// The code written to argument 0 is exactly this one-letter string.
			return code;
		}
	}
}

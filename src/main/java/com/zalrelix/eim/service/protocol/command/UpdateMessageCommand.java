package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

/**
 * Command class for the <code>UUM</code> method.
 * 
 */
public class UpdateMessageCommand extends RequestCommand {

	public static final int MODE_PRIMARY = 1;
	public static final int MODE_SECONDARY = 2;
	public static final int MODE_TERTIARY = 3;
	
	/**
	 * Creates a new <code>UUM</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public UpdateMessageCommand(Endpoint from) {
		super(from);
		setCommand("UUM");
		// The level defaults to MODE_PRIMARY (1) until setLevel is called.
		setLevel(MODE_PRIMARY);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected boolean hasBinaryPayload() {
		return true;
	}
	
	public void setMessage(String message) {
		// Arguments are message at 0, flags at 1 and level at 2.
		setArgument(0, message);
	}

	public void setFlags(int flags) {
		setArgument(1, String.valueOf(flags));
	}

	public void setLevel(int level) {
		// The level is not range-checked, so any int is written as decimal text.
		setArgument(2, String.valueOf(level));
	}

	public void setMessageBody(byte[] payload) {
		setPayload(payload);
	}

}

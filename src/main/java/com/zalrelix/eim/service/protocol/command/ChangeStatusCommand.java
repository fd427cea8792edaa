package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.ContactFlags;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.PresenceStatus;
import com.zalrelix.eim.service.msn.SessionEndpoint;
import com.zalrelix.eim.service.session.RequestCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

/**
 * Command class for the <code>CHG</code> method.
 * 
 * Sets the user state, capabilities and endpoint. Users cannot
 * change their state to <code>PresenceStatus.OFFLINE</code>.
 * 
 */
public class ChangeStatusCommand extends RequestCommand {

	private boolean enabled;
	
	/**
	 * Creates a new <code>CHG</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public ChangeStatusCommand(Endpoint from) {
		super(from);

		setCommand("CHG");
	}

	/**
	 * Returns whether this command is enabled.
	 * 
	 * @return if the command is enabled
	 */
	public boolean getEnabled() {
		return this.enabled;
	}

	/**
	 * Sets whether this command is enabled.
	 * 
	 * @param value whether the command is enabled
	 */
	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	/**
	 * Changes the status of this user in the connected session.
	 * 
	 * @param status the new status code
	 */
	public void setStatus(PresenceStatus status) {
		// Null is rejected here explicitly, before the OFFLINE comparison.
		if (status == null) {
			throw new NullPointerException();
		}
		if (status == PresenceStatus.OFFLINE) {
			throw new IllegalArgumentException(status.toString());
		}
		// Arguments are status at 0, mode at 1 and URI at 2.
		setArgument(0, status.getCode());
	}

	/**
	 * Sets the URL-encoded endpoint address, if one is given.
	 * 
	 * @param uri session identifier
	 */
	public void setUri(SessionEndpoint uri) {
		// A null URI leaves any earlier argument 2 in place.
		if (uri == null) {
			return;
		}
		setArgument(2, StringCodecUtil.encodeURL(uri.toString()));
	}

	/**
	 * Set the bit combination used to define capabilities and implicit
	 * options.
	 * 
	 * @param mode capability bit combination
	 */
	public void setMode(ContactFlags mode) {
		// The mode must not be null. The flags are written as decimal text, which getMode parses
		// back.
		setArgument(1, String.valueOf(mode.getFlags()));
	}
	
	/**
	 * Returns the status code argument of this command.
	 * 
	 * @return the current status code
	 */
	public PresenceStatus getStatus() {
		// Maps the stored code back through PresenceStatus.fromCode, so it mirrors setStatus.
		return PresenceStatus.fromCode(getArgument(0));
	}

	/**
	 * Returns the mode/capabilities of this command.
	 * 
	 * @return the mode/capabilities
	 */
	public ContactFlags getMode() {
		return ContactFlags.fromBits(NumberUtil.parseInt(getArgument(1)));
	}

}

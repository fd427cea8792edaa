package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.session.RequestCommand;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;

/** 
 * Command class for the <code>PNG</code> method.
 * 
 * The PNG method acts as a keep-alive between the client and server.
 * 
 */
public class PingCommand extends RequestCommand {

	/**
	 * Defaults to false, so replies schedule no further ping until this is enabled.
	 */
	private boolean pingEnabled = false;
	
	/**
	 * Creates a new <code>PNG</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 */
	public PingCommand(Endpoint from) {
		super(from);
		setCommand("PNG");
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * This command carries no length argument.
	 */
	@Override
	protected boolean allowsLength() {
		// PNG is sent without a length argument.
		return false;
	}
	
	/**
	 * Returns whether automatic pinging is enabled. When enabled, the
	 * dispatcher of the connection is triggered when the reply arrives.
	 * 
	 * @return if the command is enabled
	 */
	public boolean getPingEnabled() {
		return pingEnabled;
	}
	
	/**
	 * Sets whether automatic pinging is enabled. When enabled, the
	 * dispatcher of the connection is triggered when the reply arrives.
	 * 
	 * @param pingEnabled whether the command is enabled
	 */
	public void setPingEnabled(boolean pingEnabled) {
		this.pingEnabled = pingEnabled;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void onReply(Connection connection, ReplyCommand reply) {
		// The base reply handling runs before the next ping is scheduled.
		super.onReply(connection, reply);
		if (pingEnabled) {
			// When pinging is enabled, the connection config must be a Dispatcher, or this cast
			// throws ClassCastException.
			Dispatcher dispatcher = (Dispatcher) connection.getConfig();
			dispatcher.scheduleNextPing();
		}
	}
	
}

/*
 * Reports an undelivered switchboard message by throwing a MessageException after the base reply
 * processing.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.error.MessageException;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

/**
 * NAK: the switchboard could not deliver a message.
 */
public class ErrorThrowCommand extends ReplyCommand {
	public ErrorThrowCommand(Endpoint context) {
		super(context);
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		// The exception leaves process and carries getLength() in its text.
		throw new MessageException("Message " + getLength() + " not delivered");
	}
}

package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.ReplyCommand;

/**
 * RML n OK: the server took contacts off the lists.
 */
public class QueueFlushCommand extends ReplyCommand {
	public QueueFlushCommand(Endpoint context) {
		super(context);
	}
}

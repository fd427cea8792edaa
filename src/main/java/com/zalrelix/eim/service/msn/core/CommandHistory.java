package com.zalrelix.eim.service.msn.core;

import com.zalrelix.eim.service.msn.ConnectionProvider;
import com.zalrelix.eim.service.msn.ConnectionTarget;
import com.zalrelix.eim.service.session.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The last commands of one direction of a session, newest first, so that a reply can be paired
 * with its request and the last command the server sent can be read.
 */
public class CommandHistory implements ConnectionProvider {
	private final int capacity;
	private final LinkedList<Message> commands = new LinkedList<Message>();

	public CommandHistory(int capacity) {
		this.capacity = capacity;
	}

	/** Adds a command once: a request is recorded when it is written and again when it was sent. */
	public synchronized void add(Message command) {
		for (Message known : commands) {
			if (known == command) {
				return;
			}
		}
		commands.addFirst(command);
		if (commands.size() > capacity) {
			commands.removeLast();
		}
	}

	/** Walks a copy of the history, newest first. */
	public synchronized ConnectionTarget cursor() {
		final List<Message> copy = new ArrayList<Message>(commands);
		return new ConnectionTarget() {
			private int next = 0;

			public boolean isReady() {
				return next < copy.size();
			}

			public Message getEndpoint() {
				return copy.get(next++);
			}
		};
	}

	public ConnectionTarget getConnection() {
		return cursor();
	}
}

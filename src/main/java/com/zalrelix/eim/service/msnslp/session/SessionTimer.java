package com.zalrelix.eim.service.msnslp.session;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The one timer that runs the time-outs of P2P sessions.
 */
public final class SessionTimer {
	private static final SessionTimer INSTANCE = new SessionTimer();

	private final Timer timer = new Timer("MsnSlpSessionTimer", true);

	private SessionTimer() {
	}

	public static SessionTimer getInstance() {
		return INSTANCE;
	}

	public void schedule(TimerTask task, long delay) {
		timer.schedule(task, delay);
	}
}

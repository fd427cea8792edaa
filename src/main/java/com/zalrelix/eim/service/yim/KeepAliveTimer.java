/*
 * Drives periodic keep-alive and ping traffic for a Session through a fixed-rate UidScheduler job
 * keyed by the owner uid. schedule replaces the owner's earlier job, reads the keep-alive, ping
 * and timer periods from YimSettings, and starts a KeepAliveTask that fires once per timer period.
 * On each tick it sends a ping or a keep-alive, or both, once that message's own interval has
 * passed since it was last sent. Both timestamps start at construction time, not at schedule time.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.executor.UidScheduler;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

final class KeepAliveTimer {

	private static final boolean logTimers = YimDebug.TIMER;

	private final YimSettings properties;
	private final Session session;
	private final NameBase owner;

	private long lastKeepAlive;
	private long lastPing;

	public KeepAliveTimer(YimSettings properties, Session session)
	{
		if (null == properties)
			throw new NullPointerException("properties");
		if (null== session)
			throw new NullPointerException("session");

		this.properties = properties;
		this.session = session;
		this.owner = session.getOwnerUid();
		if (null == this.owner)
			throw new NullPointerException("No owner uid");

		long now = System.currentTimeMillis();
		this.lastKeepAlive = now;
		this.lastPing = now;
	}

	synchronized void schedule(long km, long pm) {
		cancel();	// cleanup previous timer

		// read timeouts
		km = this.properties.readLong(km, "EIMYimTimeoutKeepAlive", 15000L, 300000L);
		pm = this.properties.readLong(pm, "EIMYimTimeoutPing", 60000L, 7200000L);
		long tm = this.properties.getLong("EIMYimTimeoutTimer");

		if (logTimers)
			logMessage("Shedule timer with KeepAlive=" + km + " ms, Ping=" + pm + " ms, Timer=" + tm + " ms");

		// tm is both the initial delay and the period, so a send can lag its interval by up to one
		// tick; with tm 5000 and keep-alive 15000, a keep-alive goes out up to about 5 s after its
		// interval has passed.
		UidScheduler.scheduleAtFixedRate(this.owner, new KeepAliveTask(km, pm), tm, tm, TimeUnit.MILLISECONDS);
	}

	synchronized void cancel() {
		try {
			UidScheduler.cancelSchedule(this.owner, true);
			if (logTimers)
				logMessage("Unshedule KeepAlive/Ping timer");
		}
		catch (Throwable t) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM, t);
		}
	}

	private static final void logMessage(String message)
	{
		EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_TIMER, message);
	}

	private class KeepAliveTask implements Runnable {

		private final long keepAliveMs;
		private final long pingMs;

		public KeepAliveTask(long km, long pm) {
			this.keepAliveMs = km;
			this.pingMs = pm;
		}

		public void run()
		{
			try {
				tick();
			} catch (Throwable t) {
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM, t);
			}
		}

		private void tick() throws IOException
		{
			long now = System.currentTimeMillis();
			if (now - lastPing >= this.pingMs) {
				// The ping is checked first, and both messages can go out in one tick; each
				// timestamp is updated only after its send returns, so an IOException leaves it
				// unchanged and the next tick tries again.
				session.sendKeepAlive(true);
				lastPing = now;
				if (logTimers)
					logMessage("Sent Ping on " + EIMManagerDate.getInstance().formatDate(new Date(now)));
			}

			if (now - lastKeepAlive >= this.keepAliveMs) {
				session.sendKeepAlive(false);
				lastKeepAlive = now;
				if (logTimers)
					logMessage("Sent KeepAlive on " + EIMManagerDate.getInstance().formatDate(new Date(now)));
			}
		}
	}
}

/*
 * Keeps at most one scheduled job per NameBase key, all of them run on a single shared daemon
 * thread. Each scheduling call stores the new future and cancels, with interrupt, any job the key
 * held before. cancelSchedule removes the key and cancels its job. The entry for a one-shot job
 * stays in the map after the job has run, until it is replaced or cancelled.
 */
package com.zalrelix.eim.util.executor;

import com.zalrelix.eim.model.NameBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class UidScheduler {
	/**
	 * A daemon thread: scheduled keep-alives must not keep the JVM running after the last logout.
	 */
	private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "UidScheduler");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Keys depend on NameBase's equals and hashCode; ConcurrentHashMap rejects null keys, hence
	 * the checks for uid.
	 */
	private static Map futuresByUid = new ConcurrentHashMap();
	
	public static void schedule(NameBase uid, Runnable runnable, long delay, TimeUnit unit) {
		if (null == uid) throw new NullPointerException("uid");
		
		// The new job is scheduled before the old one is cancelled. If this is called from a
		// running job for the same uid, the old future is that job, and cancel(true) interrupts
		// the scheduler thread itself.
		ScheduledFuture future = (ScheduledFuture)futuresByUid.put(uid, scheduler.schedule(runnable, delay, unit));
		if (null != future) future.cancel(true);
	}
	
	public static void scheduleAtFixedRate(
			NameBase uid,  
			Runnable runnable, 
			long initialDelay, 
			long period, 
			TimeUnit unit) {
		if (null == uid) throw new NullPointerException("uid");
		
		ScheduledFuture future = (ScheduledFuture)futuresByUid.put(uid, 
				scheduler.scheduleAtFixedRate(runnable, initialDelay, period, unit));
		if (null != future) future.cancel(true);
	}

	public static void scheduleWithFixedDelay(
			NameBase uid, 
			Runnable runnable, 
			long initialDelay, 
			long delay, 
			TimeUnit unit) {
		if (null == uid) throw new NullPointerException("uid");
		
		ScheduledFuture future = (ScheduledFuture)futuresByUid.put(uid, 
				scheduler.scheduleWithFixedDelay(runnable, initialDelay, delay, unit));
		if (null != future) future.cancel(true);
	}

	public static void cancelSchedule(NameBase uid, boolean mayInterruptIfRunning) {
		if (null == uid) throw new NullPointerException("uid");
		
		ScheduledFuture future = (ScheduledFuture)futuresByUid.remove(uid);
		if (null != future) future.cancel(mayInterruptIfRunning);
	}

}

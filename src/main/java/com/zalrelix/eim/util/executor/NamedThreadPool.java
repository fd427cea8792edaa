/*
 * Extends ThreadPoolExecutor to name its threads after a pool, count started, finished and
 * rejected tasks, and track both the running tasks and the live worker threads, so that the pool
 * can be stopped once. Tasks from execute and executeFuture pass through dispatch, and dispatch
 * turns them away once stopPool has set shutdownRequested. beforeExecute and afterExecute keep
 * runningTasks current, and each TrackedThread registers itself in runningThreads while its worker
 * loop runs. stopPool first tries shutdownNow and cancels the tasks it returns. If that throws
 * SecurityException, forceStop drains the queue, cancels the running tasks and interrupts the
 * tracked threads instead. The static factories build pools on a LinkedBlockingQueue.
 */
package com.zalrelix.eim.util.executor;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.util.JavaVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadPool extends ThreadPoolExecutor {
	private static final EIMLogger log = EIMLogger.getLogger(); 
	/**
	 * Read once at class load from the "LogExecutor" tag, false when the tag is absent.
	 */
	private static final boolean logEnabled = log.getTag("LogExecutor", false); 
	private static final boolean verbose = false;
	private static final boolean logThreadEvents = logEnabled; 
	
	protected final String poolName;
	/**
	 * All three counters change only under the runningTasks monitor; being volatile lets toString
	 * read them without taking it.
	 */
	private volatile long rejectedCount = 0;
	private volatile int startedCount;
	private volatile int finishedCount;
	
	private final static boolean 
		preJava6 = (-1 == JavaVersion.compareJavaVersion(new int[]{1, 6, 0, 0}));

	// Store the running tasks
	private final List runningTasks;
	/**
	 * Worker threads currently inside their run loop, guarded by its own monitor; forceStop
	 * interrupts these.
	 */
	private final List runningThreads;
	private final AtomicBoolean shutdownRequested;
	
	protected NamedThreadPool(
			final String poolName,
			final int corePoolSize, 
			final int maximumPoolSize, 
			final long keepAliveTime, 
			final BlockingQueue queue) 
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, queue);

		shutdownRequested = new AtomicBoolean(false);

		
		this.runningTasks = new LinkedList();
		this.runningThreads = new LinkedList();
		
		// Runs after the super constructor, so ThreadPoolExecutor's size and queue checks fail
		// first.
		if (null == poolName) throw new NullPointerException("Pool name");
		this.poolName = poolName;

		// Must come after poolName is set, because TrackingThreadFactory names its ThreadGroup
		// after it.
		super.setThreadFactory(createThreadFactory());

		// Installs a RejectionCounter with no delegate, so a rejected task is only counted and
		// logged and nothing is thrown to the caller.
		setRejectedExecutionHandler(null);
		
		if (logEnabled) logInfo("Create with corePoolSize=" + corePoolSize + 
				"; countThreadMax=" + maximumPoolSize + 
				"; keepAliveTime=" + keepAliveTime);
	}
	
	@Override
	public final void setRejectedExecutionHandler(RejectedExecutionHandler handler) {
		// Final, so every handler ends up wrapped and rejections are always counted before the
		// given handler (if not null) is called.
		super.setRejectedExecutionHandler(new RejectionCounter(handler));
	}
	
	@Override
	public final RejectedExecutionHandler getRejectedExecutionHandler() {
		// Returns the RejectionCounter wrapper, not the handler passed to the setter.
		return super.getRejectedExecutionHandler();
	}
	
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		synchronized (runningTasks) {
			startedCount++;
		}
		super.beforeExecute(t, r);
		
		synchronized (runningTasks) {
			runningTasks.add(r);
		}
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		
		synchronized (runningTasks) {
			// LinkedList.remove(Object) drops the first element equal to r, which is the same
			// object added in beforeExecute.
			runningTasks.remove(r);
			finishedCount++;
		}
	}
	
	/**
	 * Shared path for execute and executeFuture; a plain Runnable sent through execute logs two
	 * warnings, one there and one here.
	 */
	private void dispatch(Runnable command) {
		if (null == command) throw new NullPointerException("task");

		if (!(command instanceof Future))
			logWarn("Use submit instead execute");

		// Once stopPool has set the flag, new tasks go straight to the counting handler instead of
		// to ThreadPoolExecutor.
		if (true == shutdownRequested.get()) {
			getRejectedExecutionHandler().rejectedExecution(command, this);
			return;
		}
		
		super.execute(command);
	}

	@Override
	public void execute(Runnable command) {
		if (!(command instanceof FutureTask)) {
			log.traceWarn(Loc.GLOBAL, 
					"Use execute with FutureTask to be possible to cancel tasks, not " + command);
		}

		dispatch(command);
	}
	
	/**
	 * Execute a task that implements canceling.
	 */
	public void executeFuture(FutureTask task) {
		dispatch(task);
	}
	
	/**
	 * isShutdown is already true from shutdown() onward, so this covers the shutdown, terminating
	 * and terminated states.
	 */
	public boolean isStopping() {
		return 
			isShutdown() ||
			isTerminated() || 
			isTerminating(); 
	}
	
	
	public void stopPool() {
		if (logEnabled) logInfo("-> shutdow start: " + this);

		if (isStopping()) {
			logWarn("Executor is already stopped");
			return;
		}
		
		// getAndSet lets only the first of several concurrent callers go on to stop the pool.
		if (true == shutdownRequested.getAndSet(true)) {
			logWarn("shutdown is already requested");
			return;
		}
		
		try {
			// shutdownNow interrupts the workers and returns the tasks that never started;
			// cancelling those that are Futures makes waiters on them see a cancellation rather
			// than block.
			cancelTasks(shutdownNow());
			
			try {
				// Waits at most 100 ms; the lists below are cleared whether or not termination has
				// finished by then.
				awaitTermination(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
	
			 synchronized (runningTasks) {
				 runningTasks.clear();
			 }
	
			 synchronized (runningThreads) {
				 runningThreads.clear();
			 }
		} catch (SecurityException e) {
			logWarn("Cannot normally stop executor: " + e.toString());
			forceStop();
		}
		 
		if (logEnabled) logInfo("<- shutdown end: " + this);
	}

	/**
	 * Order matters: the queue is emptied first so idle workers find no work, a keep-alive and
	 * core size of 0 let them exit, running tasks are cancelled, and after 100 ms the remaining
	 * tracked threads are interrupted.
	 */
	private void forceStop() {
		cancelQueuedTasks();
		
		setKeepAliveTime(0, TimeUnit.MILLISECONDS);
		setCorePoolSize(0);
		
		cancelRunningTasks();
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		
		interruptThreads();
	}

	private void cancelRunningTasks() {
		ArrayList list;
		synchronized (runningTasks) {
			 // Copies and clears under the lock but cancels outside it, so afterExecute on worker
			 // threads can take the monitor while cancellation runs.
			 list = new ArrayList(runningTasks);
			 runningTasks.clear();
		}
		
		cancelTasks(list);
	}

	protected void cancelQueuedTasks() {
		try {
			BlockingQueue queue = super.getQueue();
			ArrayList list = new ArrayList(queue.size());
			queue.drainTo(list);
			// clear removes anything drainTo left behind; errors are logged so that forceStop
			// continues.
			queue.clear();
			cancelTasks(list);
		} catch(Throwable t) {
			log.traceErr(Loc.GLOBAL, t);
		}
	}
	
	private void interruptThreads() {
		// A TrackedThread that ends meanwhile blocks in its finally block on this monitor until
		// the loop and clear are done.
		synchronized (runningThreads) {
			for (int i = 0; i < runningThreads.size(); i++) {
				Thread t = (Thread)runningThreads.get(i);
				// Threads that are already interrupted are skipped and not logged again.
				if (!t.isInterrupted()) {
					if (logThreadEvents) logInfo("interrupt thread: " + t.getName());
					try {
						t.interrupt();
					} catch(Throwable x) {
						log.traceWarn(Loc.GLOBAL, x);
					}
				}
			}

			runningThreads.clear();
		}
	}

	/**
	 * If running tasks are implement Future they will cancel to possible stop working, 
	 * but this will not help for tasks that work not in separate thread.
	 * Also we will need to interrupt thread.
	 */
	private final void cancelTasks(Collection notStartedTasks) {
		Iterator iter = notStartedTasks.iterator();
		while(iter.hasNext()) {
			Object o = iter.next();
			// cancel(true) also interrupts the thread running a started FutureTask; the task's
			// code has to react to that interrupt for it to stop.
			if (o instanceof Future) {
				try {
					Future f = (Future)o;
					if (!f.isCancelled()) f.cancel(true);
				} catch(Throwable x) {
					log.traceWarn(Loc.GLOBAL, x);
				}
			} else {
				// Cannot cancel
				logWarn("cannot cancel task of type: " + o.getClass());
			}
		}
	}
	
	/**
	 * Called from the constructor, so an override runs before a subclass's own fields are set, and
	 * a factory that is not a TrackingThreadFactory leaves runningThreads empty for forceStop.
	 */
	protected ThreadFactory createThreadFactory() {
		return new TrackingThreadFactory(poolName);
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder(); 
		buf.append("Active tasks=").append(this.getActiveCount());
		buf.append("; Completed tasks=").append(this.getCompletedTaskCount());
		// A failure while reading the queue is written into the text instead of being thrown.
		try {
			BlockingQueue queue = getQueue();
			buf.append("; Queue size=").append(queue.size());
			buf.append("; Queue remaining capacity=").append(queue.remainingCapacity());
		} catch(Throwable t) {
			buf.append("Cannot get queue info ").append(t);
		}
		
		buf.append("; Started tasks=").append(startedCount);
		buf.append("; Finished tasks=").append(finishedCount);
		buf.append("; Rejected tasks=").append(rejectedCount);
		buf.append("; Current Pool size=").append(this.getPoolSize());
		buf.append("; Max Pool size=").append(this.getMaximumPoolSize());
		buf.append("; Running=");
		
		synchronized (runningTasks) {
			buf.append(runningTasks.size());
		}
		
		return buf.toString();
	}

	protected final void logInfo(String s) {
		// Checks logEnabled again, so a call that is not guarded costs only the string building.
		if (logEnabled) 
			log.traceInfo(Loc.GLOBAL, "Executor '" + poolName + "' " + s);
	}
	
	protected final void logWarn(String s) {
		// Unlike logInfo, this logs whatever logEnabled says.
		log.traceWarn(Loc.GLOBAL, "Executor '" + poolName + "' " + s, false);
	}
	
	protected final void logError(String s, Throwable t) {
		log.traceWarn(Loc.GLOBAL, "Executor '" + poolName + "' " + s, t);
	}
	
	/**
	 * Names threads "<group> pool-<N>; thread [<label> ]<M>": N comes from a counter shared by all
	 * factories, M from a counter per factory, both starting at 1. The first factory for "Net"
	 * with no label yields "Net pool-1; thread 1".
	 */
	public static class NamedThreadFactory implements ThreadFactory {
		private static final AtomicInteger poolCounter = new AtomicInteger(1);
		private final AtomicInteger threadCounter;  
		private final String namePrefix;
		private final ThreadGroup group;
		protected final String threadLabel;
		protected final int priority;
		private int createdCount = 0;
		
		public NamedThreadFactory(String poolName) {
			this(poolName, Thread.NORM_PRIORITY);
		}
		
		public NamedThreadFactory(String poolName, int priority) {
			this(poolName, null, priority);
		}
		
		public NamedThreadFactory(String poolName, String threadLabel, int priority) {
			// Each factory made from a name gets a new ThreadGroup of that name, a child of the
			// calling thread's group.
			this(new ThreadGroup(poolName), threadLabel, priority);
		}
		
		public NamedThreadFactory(ThreadGroup groupName, String threadLabel, int priority) {
			threadCounter = new AtomicInteger(1);

			int counter = poolCounter.getAndIncrement();
			
			// With no group given, the security manager's group is used, or else the caller's own
			// group.
			if (null == groupName) {
				SecurityManager s = System.getSecurityManager();
				this.group = (s != null) ? s.getThreadGroup() : 
					Thread.currentThread().getThreadGroup();
			} else {
				this.group = groupName;
			}
			
			this.threadLabel = threadLabel;
			
			this.namePrefix = group.getName() + 
				" pool-" + counter + "; thread " + 
				(null == threadLabel ? "" : threadLabel + ' ');
			
			this.priority = priority; 
		}

		public final Thread newThread(final Runnable target) {
			// The number is used up even when createThread returns null, so thread names can have
			// gaps.
			String threadName = nextThreadName(threadCounter.getAndIncrement());
			
			Thread t = createThread(group, target, threadName);
			// A null thread tells ThreadPoolExecutor that no worker could be started; createdCount
			// counts only threads actually made.
			if (null == t) return null;
			applyPriority(t);
			createdCount++;
	        return t;
		}
		
		protected Thread createThread(ThreadGroup group, 
				Runnable target, String name) {
			return new Thread(group, target, name);
		}
		
		public final int getCreatedCount() {
			return createdCount;
		}
		
		protected String nextThreadName(int number) {
			return namePrefix + number;
		}
		
		protected void applyPriority(Thread t) {
			if (t.getPriority() != priority) {
				// Thread.setPriority caps the value at the group's maximum priority.
				t.setPriority(priority);
			}
		}
	}

	

	/**
	 * Inner class, so it reads the pool's shutdownRequested flag and registers threads in
	 * runningThreads; after stopPool it refuses to make threads.
	 */
	private class TrackingThreadFactory extends NamedThreadFactory { 
	    public TrackingThreadFactory(String poolName) {
	    	super(poolName);
	    }
	    
	    protected Thread createThread(ThreadGroup group, 
				Runnable target, String name) {
	    	if (shutdownRequested.get()) {
	    		logWarn("already shutdown");
	    		return null;
	    	}

	        Thread t = new TrackedThread(group, target, name);

	        if (logThreadEvents) logInfo("Create thread: " + t.getName());
	        
	        return t;
	    }
		
	    private class TrackedThread extends Thread {
			public TrackedThread(ThreadGroup group, Runnable target, String name) {
				super(group, target, name);
			}
			
			public void run() {
		    	// Checked again because a thread made before stopPool may only start after it;
		    	// such a thread exits without running its worker.
		    	if (shutdownRequested.get()) {
		    		logWarn("already shutdown");
		    		return;
		    	}

				if (logThreadEvents) logInfo("-> thread started: " + getName());
				
				synchronized (runningThreads) {
					runningThreads.add(this);
				}
				
		        try {
		        	// The target is ThreadPoolExecutor's worker, so the thread stays registered
		        	// for the whole worker loop, not for one task.
		        	super.run();
		        } finally {
		        	synchronized (runningThreads) {
		        		runningThreads.remove(this);
		        	}

		        	if (logThreadEvents) logInfo("<- thread stopped: " + getName());
		        }
			}
	    }

	}
	
	private final class RejectionCounter implements RejectedExecutionHandler {
		private final RejectedExecutionHandler delegate;
		
		public RejectionCounter(RejectedExecutionHandler delegate) {
			this.delegate = delegate;
		}
		
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			if (logEnabled) logWarn("rejects the task: " + r);
			synchronized (runningTasks) {
				// Counted under the runningTasks monitor like the other counters.
				rejectedCount++;
			}
			
			if (null != delegate) {
				delegate.rejectedExecution(r, executor);
			}
		}
	}


	/**
	 * Keep-alive is in milliseconds. ThreadPoolExecutor queues each task first, starts a worker
	 * when none is running, and adds more up to countThreadMax only once the queue is full.
	 * LinkedBlockingQueue throws IllegalArgumentException if queueCapacity is 0 or less.
	 */
	public static final NamedThreadPool newBoundedPool(
			String poolName,
			int countThreadMax, 
			long keepAliveTime, 
			int queueCapacity) {
		LinkedBlockingQueue queue = new LinkedBlockingQueue(queueCapacity);
		final int corePoolSize = preJava6 ? 1 : 0;
		return new NamedThreadPool(
				poolName,
				corePoolSize, 
				countThreadMax, 
				keepAliveTime, 
				queue);
	}

	public static NamedThreadPool newPool(
			String poolName,
			int countThreadMax, 
			long keepAliveTime) {
		// A capacity of Integer.MAX_VALUE means the queue practically never fills, so tasks are
		// rejected only after the pool stops.
		return newBoundedPool(poolName, countThreadMax, keepAliveTime, Integer.MAX_VALUE);
	}
	
	public static NamedThreadPool newSinglePool(String poolName,
			long keepAliveTime, 
			int queueCapacity) {
		// A maximum of one thread runs the queued tasks one at a time.
		return newBoundedPool(poolName, 1, keepAliveTime, queueCapacity);
	}
	
}

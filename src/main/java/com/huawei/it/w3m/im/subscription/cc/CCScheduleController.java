/*
 * Implements CCTimerController with a one-thread ScheduledExecutorService. init loads the timeouts
 * from the pub-sub entity and creates the pool. start schedules a single alarm after a delay in
 * seconds, replacing any pending one, and cancel and destroy stop it. init must run before start,
 * which uses the pool directly.
 */
package com.huawei.it.w3m.im.subscription.cc;

import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class CCScheduleController extends CCTimerController {
	/**pubsub entity instance*/
	private PubsubEntity pubsub;
	/**thread pool*/
	private ScheduledExecutorService threadPool;

	private ScheduledFuture<?> future;
	
	/**
	 * Builds non-daemon threads at priority 3, below the normal 5. Names come from incrementAndGet
	 * on a counter starting at 1, so the first thread is "CC Scheduled Thread -- 2".
	 */
	private class ScheduledThreadFactory implements ThreadFactory {
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		private final String threadNamePrefix = "CC Scheduled Thread -- ";
		
		private final ThreadGroup group;
		
		ScheduledThreadFactory () {
			group = Thread.currentThread().getThreadGroup();
		}
		
		public Thread newThread(Runnable r) {
			Thread t = new Thread(group, r, threadNamePrefix
					+ threadNumber.incrementAndGet(), 0);
			if (t.isDaemon())
				t.setDaemon(false);
			t.setPriority(3);
			return t;
		}
		
	}

	@Override
	public void init(PubsubEntity pubsub) {
		// A null entity throws IllegalStateException before any field changes.
		if(pubsub == null)
			throw new IllegalStateException("");
		this.pubsub = pubsub;

		getTimeFromPubsub(pubsub);
		
		ScheduledThreadFactory factory = new ScheduledThreadFactory();
		threadPool = Executors.newScheduledThreadPool(1, factory);
	}

	@Override
	public void destroy() {
		// shutdownNow interrupts a running alarm and drops queued ones.
		if(threadPool != null && !threadPool.isShutdown()) {
			threadPool.shutdownNow();
			threadPool = null;
		}
		pubsub = null;
	}

	@Override
	public  void start(final long timeout, final Callback callback) {
		if(callback == null)
			return;
		// Cancelling first keeps at most one alarm pending. A pool that was shut down is rebuilt
		// through init with the stored pub-sub, which also reloads the timeouts.
		cancel();
		//如果已经被中断了，重新初始化线程池
		if(threadPool.isShutdown() || threadPool.isTerminated())
			init(pubsub);

		Runnable alarm = new Runnable() {
			public void run() {
				callback.alarmExecute();
			}
		};
		// The delay is in seconds; alarmExecute runs on the pool thread, not the UI thread.
		future = threadPool.schedule(alarm, timeout, TimeUnit.SECONDS);
	}
	
	@Override
	public void cancel() {
	    // cancel(true) may interrupt an alarm already running; the future is cleared so a later
	    // cancel does nothing.
	    if(future != null && !future.isCancelled()) {
	    	future.cancel(true);
	    	future = null;
	    }
	}

}

package com.sap.ea.eacp.okhttp.destinationclient.provider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Executor used to cleanup remaining cookies or cookie jars based on the configured cleanup policy. 
 */
class CleanupExecutor {
	
	/**
	 * A cached pool starts threads on demand and lets idle ones end, so occasional cleanup tasks
	 * cost nothing between runs.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new CleanUpThreadFactory());


	/**
	 * Submits a task to the executor. Any task should be rather small and quickly finished.
	 * 
	 * @param runnable The task to execute.
	 */
	public static void submit(Runnable runnable) {
		// The returned future is ignored, so an exception thrown by a task is never reported.
		EXECUTOR.submit(runnable);
	}
	
	
	/**
	 * Simple thread factory to name threads explicitly
	 */
	private static class CleanUpThreadFactory implements ThreadFactory {
		private final ThreadFactory backingThreadFactory;
		private final AtomicLong count;
		private final String threadPrefix;

		
		public CleanUpThreadFactory() {
			this.backingThreadFactory = Executors.defaultThreadFactory();
			this.count = new AtomicLong(0);
			this.threadPrefix = "okhttp-destination-cookie-cleanup-";
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = backingThreadFactory.newThread(r);
			// The counter makes each thread name unique, for example
			// okhttp-destination-cookie-cleanup-0, then -1.
			thread.setName(threadPrefix + count.getAndIncrement());
			return thread;
		}
	}
}

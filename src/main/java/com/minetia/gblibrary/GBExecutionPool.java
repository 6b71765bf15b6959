package com.minetia.gblibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One pool for all background work. It starts a new thread whenever none is idle, because some
 * jobs (animation loops, retrying downloads) run as long as a screen is open. The threads are
 * daemon threads, so they do not keep the process alive.
 */
public class GBExecutionPool {

	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}
	});

	public static ExecutorService getExecutor() {
		return executor;
	}
}

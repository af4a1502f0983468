/*
 * Lazily creates one shared executor with a fixed pool of two threads; initlize is idempotent,
 * getInstance returns null until it runs, and submitTask queues work.
 */
package com.evnelor.app.blemulti;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RatExecutor {
	private static RatExecutor instance;
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);

	private RatExecutor() {

	}

	public static void initlize() {
		if (instance == null) {
			instance = new RatExecutor();
		}
	}

	public static RatExecutor getInstance() {
		return instance;
	}

	public void submitTask(Runnable runnable) {
		threadPool.submit(runnable);
	}
}

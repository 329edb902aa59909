/*
 * Runs background tasks that don't have to return to the main thread on one shared, cached thread
 * pool.
 */
package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局后台线程池：不需要回到主线程的后台工作都交给这里运行。
 */
public class BackgroundExecutor {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "BackgroundExecutor");
		// Daemon threads never keep the process alive on their own; every thread gets the same
		// name.
		thread.setDaemon(true);
		return thread;
	});

	public static void execute(Runnable task) {
		EXECUTOR.execute(task);
	}

	public static void post(Runnable task) {
		EXECUTOR.execute(task);
	}
}

/*
 * Queues tasks on one lazily created single-thread executor named TUSdkJob; a shut-down executor
 * is replaced on the next submit, and synchronized stops two callers from creating two.
 */
package app.telemetry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK service's job work, one task at a time, on its own thread. The key check runs on
 * RuntimeState's executor, so a job may wait for it here.
 */
public final class TaskRunner
{
	private static ExecutorService executor;

	public static synchronized void submit(Runnable task)
	{
		if(executor == null || executor.isShutdown())
		{
			executor = Executors.newSingleThreadExecutor(new RuntimeState.NamedThreadFactory("TUSdkJob"));
		}
		executor.execute(task);
	}
}

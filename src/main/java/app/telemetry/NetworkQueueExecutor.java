/*
 * Runs queued network tasks on one daemon thread that is created on demand. startQueue and the
 * worker both lock UploadQueue.pendingItems, so at most one worker exists and worker is null
 * exactly when none is running. The worker polls NetworkRequestQueue and publishes the task's tag
 * in currentTag while the task runs. It logs any failure and carries on with the next task.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

/**
 * The network queue's worker: one thread that runs the queued tasks in order, one tag at a time,
 * and ends when the queue is empty.
 */
public final class NetworkQueueExecutor
{
	/** Tag of the task that is running, or null. */
	public static volatile String currentTag = null;
	private static Thread worker = null;

	/**
	 * Starts the worker unless it is running already.
	 */
	public static void startQueue()
	{
		synchronized(UploadQueue.pendingItems)
		{
			if(worker != null)
			{
				return;
			}
			worker = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					runQueue();
				}
			}, "TUNetworkQueue");
			worker.setDaemon(true);
			worker.start();
		}
	}

	private static void runQueue()
	{
		while(true)
		{
			NetworkTask task;
			// The worker gives up its slot under the queue lock, so an offer made while it ends
			// starts a new one.
			synchronized(UploadQueue.pendingItems)
			{
				task = NetworkRequestQueue.poll();
				if(task == null)
				{
					worker = null;
					return;
				}
				currentTag = task.tag;
			}
			try
			{
				task.run();
			}
			catch(Throwable t)
			{
				AppLogger.log(LogLevel.WARNING.code, "TUNetworkQueue", "Queued task " + task.tag + " failed", t);
			}
			finally
			{
				currentTag = null;
			}
		}
	}
}

/*
 * Wraps a Runnable with a tag; running it runs the wrapped task on the calling thread.
 */
package app.telemetry;

/**
 * A task of the network queue with the tag the queue matches it by.
 */
public class NetworkTask implements Runnable
{
	public final Runnable task;
	public final String tag;

	public NetworkTask(Runnable task, String tag)
	{
		this.task = task;
		this.tag = tag;
	}

	@Override
	public void run()
	{
		this.task.run();
	}
}

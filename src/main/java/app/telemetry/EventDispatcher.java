/*
 * Runs SDK work on one shared background HandlerThread, whose uncaught exceptions go to
 * CrashHandler. Every entry point calls ensureStarted first, so a thread that has died is replaced
 * with a new thread and handler before anything is posted. execute, dispatch and post all post at
 * once, and schedule posts with a delay.
 */
package app.telemetry;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The SDK's handler thread. Work is posted to its handler; a thread that has died is started
 * again before use.
 */
public final class EventDispatcher
{
	public static Handler handler;
	private static HandlerThread thread;

	static
	{
		ensureStarted();
	}

	/**
	 * Starts the thread, or a new one when it has died, and refreshes the handler.
	 */
	public static synchronized void ensureStarted()
	{
		if(thread == null || !thread.isAlive())
		{
			thread = new HandlerThread("TUSdkDispatcher");
			thread.setUncaughtExceptionHandler(CrashHandler.getInstance());
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}

	public static Looper getLooper()
	{
		ensureStarted();
		return thread.getLooper();
	}

	public static void schedule(Runnable task, long delayMs)
	{
		ensureStarted();
		handler.postDelayed(task, delayMs);
	}

	public static void execute(Runnable task)
	{
		post(task);
	}

	public static void dispatch(Runnable task)
	{
		post(task);
	}

	public static void post(Runnable task)
	{
		ensureStarted();
		handler.post(task);
	}
}

package com.tutelatechnologies.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;

import app.telemetry.DeploymentKeyRegistration;
import app.telemetry.EventDispatcher;
import app.telemetry.LocalBroadcaster;
import app.telemetry.PhoneRequest;
import app.telemetry.PrefStore;
import app.telemetry.RuntimeState;
import app.telemetry.SdkPrefs;

/**
 * The framework's controller. It starts the framework with a deployment key behind the key check
 * and answers SdkInitializer's start (NAT_6), keeps the counters and intervals of the timed
 * collections that DataCollectionTask ticks, runs a collection for a trigger, and lets the export
 * pause and resume the collections.
 */
public final class q0_2
{
	/**
	 * This SDK's id among the SDKs that share the framework.
	 */
	public static final int SDK_ID = 16;

	// ---- timed collections: ticks counted and intervals, in DataCollectionTask ticks ----

	/**
	 * Ticks counted for the throughput test, the server response test, the video test and the
	 * passive collection.
	 */
	public static int b = 0;
	public static int c = 0;
	public static int d_4 = 0;
	public static int e = 0;
	/**
	 * Intervals of the throughput test, the server response test, the passive collection and the
	 * video test; never 0.
	 */
	public static int r = 1;
	public static int q = 1;
	public static int t = 1;
	public static int s = 1;

	// ---- state ----

	/**
	 * A start check has passed and the framework runs.
	 */
	public static volatile boolean running = false;
	/**
	 * An export has paused the collections (C) and not yet resumed them (Z).
	 */
	public static volatile boolean paused = false;
	public static volatile long pausedAt = -32768L;
	public static volatile long resumedAt = -32768L;
	/**
	 * What t last asked of the export: another try, and whether it is forced.
	 */
	public static volatile boolean exportRetry = false;
	public static volatile boolean exportRetryForced = false;
	/**
	 * The last collection run for a trigger, and the last event recorded by e.
	 */
	public static volatile n0_2 lastTrigger = null;
	public static volatile long lastCollectionTime = -32768L;
	public static volatile n0_2 lastEvent = null;
	public static volatile long lastEventTime = -32768L;
	public static volatile int lastEventValue = -32768;

	private static final Object checkLock = new Object();
	private static int pendingStartChecks = 0;
	private static LocalBroadcaster resultBroadcaster = null;

	/**
	 * Takes each key check's result (tusdk_12, the request in tusdk_13).
	 */
	public static final BroadcastReceiver checkResultReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Serializable extra = intent.getSerializableExtra("tusdk_13");
			if (!(extra instanceof PhoneRequest))
			{
				return;
			}
			PhoneRequest result = (PhoneRequest) extra;
			Boolean passed = result.getEnabled();
			onCheckResult(result.context != null ? result.context : context, result.label,
					passed != null && passed, result.verbose);
		}
	};

	static
	{
		resetIntervals();
	}

	private q0_2()
	{
	}

	/**
	 * Starts the framework with a deployment key: runs the key check (the offline hash, then the
	 * key server); the framework starts only when it passes. With startFramework set, the result
	 * answers SdkInitializer's NAT_6 receiver (NAT_7 true only after a passed check).
	 */
	public static void i(String dk, Context context, boolean startFramework)
	{
		if (context == null)
		{
			return;
		}
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (RuntimeState.context == null)
		{
			RuntimeState.context = app;
		}
		registerResultReceiver(app);
		if (startFramework)
		{
			synchronized (checkLock)
			{
				pendingStartChecks++;
			}
		}
		DeploymentKeyRegistration.startCheckAsync(app, dk, true, startFramework);
	}

	private static synchronized void registerResultReceiver(Context context)
	{
		LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(context);
		// A broadcaster rebuilt after its thread died has lost its receivers.
		if (broadcaster != resultBroadcaster)
		{
			broadcaster.registerReceiver(checkResultReceiver, new IntentFilter("tusdk_12"));
			resultBroadcaster = broadcaster;
		}
	}

	/**
	 * A passed check keeps the key (RuntimeState.tag) and, for a start, starts the framework. A
	 * failed start check, or a failed recheck while the framework runs, stops the SDK and removes
	 * its job. A start check is answered with NAT_6.
	 */
	public static void onCheckResult(Context context, String dk, boolean passed, boolean startFramework)
	{
		try
		{
			if (passed)
			{
				RuntimeState.tag = dk;
				if (startFramework && !running)
				{
					start(context);
				}
			}
			else if (startFramework || running)
			{
				SdkStatus.cancel(context);
				PrefStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (startFramework)
			{
				Intent answer = new Intent("NAT_6");
				answer.putExtra("NAT_7", passed);
				LocalBroadcaster.getInstance(context).sendBroadcast(answer);
				synchronized (checkLock)
				{
					pendingStartChecks = Math.max(0, pendingStartChecks - 1);
					checkLock.notifyAll();
				}
			}
		}
	}

	/**
	 * The framework starts after a passed check: this SDK is the one that ran last, and the timed
	 * collections count from the start.
	 */
	private static void start(Context context)
	{
		running = true;
		paused = false;
		SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context), "LastRunningSDKIdPref",
				String.valueOf(SDK_ID));
		PrefStore.setStringPref(context, "tut_sdk_state", "STARTED");
		b = c = d_4 = e = 0;
		resetIntervals();
	}

	/**
	 * Stops the framework if it runs.
	 */
	public static void stop(Context context)
	{
		boolean wasRunning = running;
		running = false;
		paused = false;
		if (wasRunning)
		{
			FrameworkController.stop(false, true, true, true);
		}
	}

	/**
	 * Waits, at most timeoutMs, until the start checks asked for have answered.
	 */
	public static void awaitStartCheck(long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (checkLock)
		{
			while (pendingStartChecks > 0)
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					return;
				}
				try
				{
					checkLock.wait(left);
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Draws the intervals of the timed collections from the settings.
	 */
	public static void resetIntervals()
	{
		SessionHelper helper = RuntimeState.getHelper();
		r = Math.max(1, CommonUtils.randomInRange(helper.throughputIntervalMin, helper.throughputIntervalMax));
		q = Math.max(1, CommonUtils.randomInRange(helper.serverResponseIntervalMin, helper.serverResponseIntervalMax));
		t = Math.max(1, CommonUtils.randomInRange(helper.passiveIntervalMin, helper.passiveIntervalMax));
		s = Math.max(1, helper.videoInterval);
	}

	// ---- collections ----

	/**
	 * One collection for the trigger, after delay ms, while the framework runs: a throughput test
	 * when throughput is set, a video test when video is set.
	 */
	public static void l(final boolean throughput, final boolean video, long delay, final n0_2 trigger)
	{
		if (!running || trigger == null)
		{
			return;
		}
		EventDispatcher.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				collect(throughput, video, trigger);
			}
		}, Math.max(0L, delay));
	}

	/**
	 * One collection for the trigger (a location change), after delay ms.
	 */
	public static void h(n0_2 trigger, long delay)
	{
		l(trigger == n0_2.OnThroughputTimer, trigger == n0_2.VideoStart, delay, trigger);
	}

	/**
	 * Runs the collection; none runs while the framework is stopped or an export has paused it.
	 */
	private static void collect(boolean throughput, boolean video, n0_2 trigger)
	{
		if (!running || paused)
		{
			return;
		}
		lastTrigger = trigger;
		lastCollectionTime = System.currentTimeMillis();
	}

	// ---- export ----

	/**
	 * Whether an export may run: the SDK has a context and no export runs; the SDK's own exports
	 * (neither asked by the user nor forced) only while the framework runs; and, when
	 * checkConnectivity is set, only while the device is connected.
	 */
	public static boolean v(boolean checkConnectivity, boolean fromUser, boolean forceRun)
	{
		Context context = RuntimeState.context;
		if (context == null || RuntimeState.running)
		{
			return false;
		}
		if (!fromUser && !forceRun && !running)
		{
			return false;
		}
		return !checkConnectivity || CommonUtils.isConnected(context);
	}

	/**
	 * Pauses the collections for an export.
	 */
	public static void C()
	{
		paused = true;
		pausedAt = System.currentTimeMillis();
	}

	/**
	 * Resumes the collections after an export, at resumeTime (UTC ms).
	 */
	public static void Z(long resumeTime)
	{
		paused = false;
		resumedAt = resumeTime;
	}

	/**
	 * Records what the export asks after a failed export or the first success after one: another
	 * try, and whether it is forced.
	 */
	public static void t(boolean retry, boolean forced)
	{
		exportRetry = retry;
		exportRetryForced = forced;
	}

	/**
	 * Records an event of the collections: its trigger at time (ms) with a value (the export's
	 * failed attempts for ExportStart). pending and extra are not kept.
	 */
	public static void e(long time, boolean pending, n0_2 trigger, int value, Object extra)
	{
		lastEvent = trigger;
		lastEventTime = time;
		lastEventValue = value;
	}
}

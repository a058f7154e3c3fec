/*
 * Controls the framework's life and its timed collections. i starts a deployment key check; the
 * result comes back through checkResultReceiver to onCheckResult. That either calls
 * startFramework, which registers the listeners and schedules the DataCollectionTask ticks, or
 * shuts the SDK down, and for a start it answers with NAT_6. pendingStartChecks, guarded by
 * checkLock, lets awaitStartCheck block until those answers arrive. Collections are scheduled
 * through EventDispatcher, run on the SDK executor and pass collect's gate: running, not paused
 * and key not expired. The export reads mayExport and flips paused through pauseCollections and
 * resumeCollections.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;

import app.telemetry.BackgroundTracker;
import app.telemetry.ConfigUpdateManager;
import app.telemetry.ConnectionInsertTask;
import app.telemetry.ConnectivityReceiver;
import app.telemetry.DataCollectionTask;
import app.telemetry.DeploymentKeyRegistration;
import app.telemetry.ErrorLogger;
import app.telemetry.EventDispatcher;
import app.telemetry.LocalBroadcaster;
import app.telemetry.LocationService;
import app.telemetry.NamedBase;
import app.telemetry.PhoneRequest;
import app.telemetry.PrefStore;
import app.telemetry.QosSnapshot;
import app.telemetry.RuntimeState;
import app.telemetry.SdkPrefs;
import app.telemetry.TelemetryFlags;
import app.telemetry.TelephonyProvider;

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
	public static int throughputTicks = 0;
	public static int serverResponseTicks = 0;
	public static int videoTicks = 0;
	public static int passiveTicks = 0;
	/**
	 * Intervals of the throughput test, the server response test, the passive collection and the
	 * video test; never 0.
	 */
	public static int throughputInterval = 1;
	public static int serverResponseInterval = 1;
	public static int passiveInterval = 1;
	public static int videoInterval = 1;

	// ---- state ----

	/**
	 * A start check has passed and the framework runs.
	 */
	public static volatile boolean running = false;
	/**
	 * An export has paused the collections (pauseCollections) and not yet resumed them (resumeCollections).
	 */
	public static volatile boolean paused = false;
	/**
	 * Both hold -32768 until first set. resumedAt keeps the time the caller passes, not the time
	 * resumeCollections ran.
	 */
	public static volatile long pausedAt = -32768L;
	public static volatile long resumedAt = -32768L;
	/**
	 * What setExportRetry last asked of the export: another try, and whether it is forced.
	 */
	public static volatile boolean exportRetry = false;
	public static volatile boolean exportRetryForced = false;
	/**
	 * The last collection run for a trigger, and the last event recorded by recordEvent.
	 */
	public static volatile CollectionTrigger lastTrigger = null;
	/**
	 * Set only when a collection passes collect's checks, so a skipped one leaves the previous
	 * trigger and time.
	 */
	public static volatile long lastCollectionTime = -32768L;
	public static volatile CollectionTrigger lastEvent = null;
	public static volatile long lastEventTime = -32768L;
	public static volatile int lastEventValue = -32768;

	/**
	 * Length of one DataCollectionTask tick; the intervals above count ticks.
	 */
	public static final long TICK_MS = 60000L;
	private static final String TAG = "TUFramework";
	/**
	 * The one tick task scheduled by startFramework; stopFramework cancels and clears it, so it is
	 * null while stopped.
	 */
	private static DataCollectionTask collectionTask = null;

	private static final Object checkLock = new Object();
	/**
	 * Counts start checks that have been asked for but not answered yet; it is only read or
	 * changed while holding checkLock.
	 */
	private static int pendingStartChecks = 0;
	/**
	 * The LocalBroadcaster instance that checkResultReceiver is registered on, compared by
	 * identity.
	 */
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
			// An absent extra, or any other type, is ignored and no answer is sent.
			if (!(extra instanceof PhoneRequest))
			{
				return;
			}
			PhoneRequest result = (PhoneRequest) extra;
			Boolean passed = result.getEnabled();
			// A null enabled value counts as failed. The request's own context is used when it has
			// one.
			onCheckResult(result.context != null ? result.context : context, result.label,
					passed != null && passed, result.verbose);
		}
	};

	/**
	 * The connection chain: each connection change that ConnectivityReceiver broadcasts (tusdk_7,
	 * the snapshot's 38 values) becomes a Connection row through ConnectionInsertTask.
	 */
	public static final BroadcastReceiver connectionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Absent int and long extras default to -16384, absent strings to null, and an absent
			// network type to UNKNOWN's value.
			QosSnapshot snapshot = new QosSnapshot(CellInfoData.fromCode(intent.getIntExtra("tusdk_8", CellInfoData.UNKNOWN.getValue())),
					intent.getIntExtra("tusdk_33", -16384), intent.getStringExtra("tusdk_24"),
					intent.getLongExtra("tusdk_9", -16384L), intent.getLongExtra("tusdk_23", -16384L),
					intent.getIntExtra("tusdk_29", -16384), intent.getStringExtra("tusdk_25"), intent.getStringExtra("tusdk_20"),
					intent.getLongExtra("tusdk_21", -16384L), intent.getLongExtra("tusdk_16", -16384L),
					intent.getStringExtra("tusdk_28"), intent.getStringExtra("tusdk_30"),
					intent.getIntExtra("tusdk_27", -16384), intent.getIntExtra("tusdk_18", -16384),
					intent.getIntExtra("tusdk_22", -16384), intent.getIntExtra("tusdk_31", -16384),
					intent.getIntExtra("tusdk_17", -16384), intent.getIntExtra("tusdk_26", -16384),
					intent.getIntExtra("tusdk_19", -16384), intent.getIntExtra("tusdk_38", -16384),
					intent.getStringExtra("tusdk_32"), intent.getStringExtra("tusdk_34"),
					intent.getIntExtra("tusdk_35", -16384), intent.getIntExtra("tusdk_36", -16384),
					intent.getIntExtra("tusdk_37", -16384), intent.getStringExtra("tusdk_50"),
					intent.getStringExtra("tusdk_51"), intent.getIntExtra("tusdk_52", -16384),
					intent.getStringExtra("tusdk_53"), intent.getStringExtra("tusdk_54"),
					intent.getStringExtra("tusdk_55"), intent.getIntExtra("tusdk_56", -16384),
					intent.getStringExtra("tusdk_57"), intent.getIntExtra("tusdk_58", -16384),
					intent.getIntExtra("tusdk_59", -16384), intent.getIntExtra("tusdk_60", -16384),
					intent.getStringExtra("tusdk_61"), intent.getIntExtra("tusdk_62", -16384));
			// The insert runs on the SDK executor, not inside onReceive.
			RuntimeState.getExecutor().execute(new ConnectionInsertTask(snapshot));
		}
	};

	static
	{
		// Draws the intervals once the class loads, so they are at least 1 even before any start;
		// startFramework draws them again.
		resetIntervals();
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
			// A null context returns before anything is counted, so no NAT_6 answer follows.
			return;
		}
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Only the first caller sets the shared context here; startFramework later overwrites it.
		if (RuntimeState.context == null)
		{
			RuntimeState.context = app;
		}
		// The result receiver is registered before the check starts, so it is in place when the
		// result is broadcast.
		registerResultReceiver(app);
		if (startFramework)
		{
			synchronized (checkLock)
			{
				// The count rises before the check starts, so the answer's decrement cannot come
				// first. If it did, it would clamp at 0, and the increment would then leave
				// awaitStartCheck waiting out its full timeout.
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
			// Registers only when the broadcaster instance has changed, so repeated calls never
			// register the receiver twice on the same one.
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
				// The key is stored after every passed check, whether it was a start check or a
				// recheck.
				RuntimeState.tag = dk;
				// A passed start check while the framework already runs only stores the key.
				if (startFramework && !running)
				{
					startFramework(context);
				}
			}
			else if (startFramework || running)
			{
				// A failed recheck while the framework is stopped does nothing.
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
			// The finally block answers and decrements even when the code above threw.
			if (startFramework)
			{
				Intent answer = new Intent("NAT_6");
				// NAT_7 carries the check's result, not whether startFramework completed.
				answer.putExtra("NAT_7", passed);
				LocalBroadcaster.getInstance(context).sendBroadcast(answer);
				synchronized (checkLock)
				{
					// Clamping keeps the count at 0 when more answers arrive than were counted,
					// for example from a direct onCheckResult call with startFramework set.
					pendingStartChecks = Math.max(0, pendingStartChecks - 1);
					// Wakes every awaitStartCheck waiter to recheck the count.
					checkLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Starts the framework, as a passed start check does: the process state and the log file, the
	 * lifecycle tracker, the connectivity, telephony and location listeners, the connection chain
	 * (each connection change, tusdk_7, becomes a Connection row), the config timer and the timed
	 * collections. This SDK is then the one that ran last.
	 */
	public static synchronized void startFramework(Context context)
	{
		// The synchronized method plus this check make repeated starts do nothing.
		if (running)
		{
			return;
		}
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		running = true;
		paused = false;
		RuntimeState.context = app;
		RuntimeState.initialized = true;
		TelemetryFlags.cellEnabled = true;
		// Writes this SDK's id, as the string "16", into the shared multi-SDK preferences.
		SdkPrefs.putString(app, SdkPrefs.getMultiSdkPrefsName(app), "LastRunningSDKIdPref",
				String.valueOf(SDK_ID));
		PrefStore.setStringPref(app, "tut_sdk_state", "STARTED");
		FrameworkController.initialize();
		try
		{
			// A failure of the lifecycle tracker is logged and the start goes on without it.
			BackgroundTracker.registerTracker(app, RuntimeState.getCollector());
			BackgroundTracker.refreshState(app);
		}
		catch (NamedBase ex)
		{
			ErrorLogger.logWarningWithCause(TAG, "Lifecycle tracker not registered", ex);
		}
		LocalBroadcaster.getInstance(app).registerReceiver(connectionReceiver, new IntentFilter("tusdk_7"));
		IntentFilter connectivity = new IntentFilter();
		connectivity.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		connectivity.addAction("android.net.wifi.supplicant.STATE_CHANGE");
		connectivity.addAction("android.net.wifi.STATE_CHANGE");
		// Passing EventDispatcher.handler makes the connectivity callbacks run on that handler's
		// thread rather than the main thread.
		app.registerReceiver(ConnectivityReceiver.connectivityListener, connectivity, null, EventDispatcher.handler);
		TelephonyProvider.getInstance().startListening();
		// Location services are connected with the app's current background state.
		LocationService.connectLocationServices(BackgroundTracker.isAppInBackground(app));
		// Each start creates a new ConfigUpdateManager and starts its timer.
		RuntimeState.session = new ConfigUpdateManager(app);
		RuntimeState.session.startTimer();
		// Counters are zeroed and the intervals drawn again, so counting restarts from scratch
		// after a restart.
		throughputTicks = serverResponseTicks = videoTicks = passiveTicks = 0;
		resetIntervals();
		collectionTask = new DataCollectionTask(true, true, true, TelemetryFlags.videoEnabled);
		// Fixed-rate ticks: the first comes 60,000 ms after start, then one every 60,000 ms.
		RuntimeState.getTimer().scheduleAtFixedRate(collectionTask, TICK_MS, TICK_MS);
	}

	/**
	 * Undoes startFramework's listeners and timers; FrameworkController.stop calls it.
	 */
	public static synchronized void stopFramework(Context context)
	{
		// Clearing running first makes collect skip any collection already scheduled.
		running = false;
		paused = false;
		TelemetryFlags.cellEnabled = false;
		if (collectionTask != null)
		{
			// Cancelling the task stops all future ticks; a new task is built on the next start.
			collectionTask.cancel();
			collectionTask = null;
		}
		if (RuntimeState.session != null)
		{
			RuntimeState.session.stopTimer();
		}
		if (TelephonyProvider.instance != null)
		{
			TelephonyProvider.instance.stopListening();
		}
		// With a null context, both receivers stay registered.
		if (context != null)
		{
			LocalBroadcaster.getInstance(context).unregisterReceiver(connectionReceiver);
			try
			{
				context.getApplicationContext().unregisterReceiver(ConnectivityReceiver.connectivityListener);
			}
			catch (IllegalArgumentException ex)
			{
				// It was not registered.
			}
		}
	}

	/**
	 * Stops the framework if it runs.
	 */
	public static void stop(Context context)
	{
		if (running)
		{
			// Does nothing when the framework is not running.
			FrameworkController.stop(false, true, true, true);
		}
	}

	/**
	 * Waits, at most timeoutMs, until the start checks asked for have answered.
	 */
	public static void awaitStartCheck(long timeoutMs)
	{
		// The deadline is fixed once. With timeoutMs 5000 and a wake after 2000 ms with a check
		// still pending, the next wait lasts about 3000 ms.
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (checkLock)
		{
			// The count is rechecked after every wake, which covers spurious wakeups and answers
			// to other checks.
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
					// The interrupt flag is restored before returning early.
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
		// Each interval is drawn between its minimum and maximum setting; a draw of 0 or less
		// becomes 1.
		throughputInterval = Math.max(1, CommonUtils.randomInRange(helper.throughputIntervalMin, helper.throughputIntervalMax));
		serverResponseInterval = Math.max(1, CommonUtils.randomInRange(helper.serverResponseIntervalMin, helper.serverResponseIntervalMax));
		passiveInterval = Math.max(1, CommonUtils.randomInRange(helper.passiveIntervalMin, helper.passiveIntervalMax));
		// The video interval is taken as set, not drawn.
		videoInterval = Math.max(1, helper.videoInterval);
	}

	// ---- collections ----

	/**
	 * One collection for the trigger, after delay ms, while the framework runs (TimedCollection):
	 * a connection snapshot, with a throughput test when throughput is set, a video test when video
	 * is set, the server response test for OnServerResponseTimer and the cell sample for
	 * OnPassiveTimer. It runs on the SDK's executor.
	 */
	public static void scheduleCollection(final boolean throughput, final boolean video, long delay, final CollectionTrigger trigger)
	{
		// running is checked here at scheduling time and again in collect when the collection
		// runs, since the framework may stop in between.
		if (!running || trigger == null)
		{
			return;
		}
		// Two hops: the dispatcher waits out the delay, clamped to at least 0, then hands the
		// collection to the executor, which does the network and database work.
		EventDispatcher.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				RuntimeState.getExecutor().execute(new Runnable()
				{
					@Override
					public void run()
					{
						collect(throughput, video, trigger);
					}
				});
			}
		}, Math.max(0L, delay));
	}

	/**
	 * One collection for the trigger (a location change), after delay ms.
	 */
	public static void scheduleCollection(CollectionTrigger trigger, long delay)
	{
		// OnThroughputTimer sets only throughput, and VideoStart sets only video. Any other
		// trigger gets the snapshot plus its trigger-specific part.
		scheduleCollection(trigger == CollectionTrigger.OnThroughputTimer, trigger == CollectionTrigger.VideoStart, delay, trigger);
	}

	/**
	 * Runs the collection; none runs while the framework is stopped, an export has paused it or
	 * the deployment key has expired.
	 */
	private static void collect(boolean throughput, boolean video, CollectionTrigger trigger)
	{
		// The key expiry check uses the shared context.
		if (!running || paused || DeploymentKeyRegistration.checkExpired(RuntimeState.context))
		{
			return;
		}
		lastTrigger = trigger;
		lastCollectionTime = System.currentTimeMillis();
		TimedCollection.run(RuntimeState.context, throughput, video, trigger);
	}

	// ---- export ----

	/**
	 * Whether an export may run: the SDK has a context and no export runs; the SDK's own exports
	 * (neither asked by the user nor forced) only while the framework runs; and, when
	 * checkConnectivity is set, only while the device is connected.
	 */
	public static boolean mayExport(boolean checkConnectivity, boolean fromUser, boolean forceRun)
	{
		Context context = RuntimeState.context;
		// RuntimeState.running means an export is running; it is a different flag from this
		// class's running, which means the framework is running.
		if (context == null || RuntimeState.running)
		{
			return false;
		}
		// A user request or a forced run skips the need for a running framework: fromUser true
		// with the framework stopped still passes here.
		if (!fromUser && !forceRun && !running)
		{
			return false;
		}
		// Connectivity is checked last, and only when it is asked for.
		return !checkConnectivity || CommonUtils.isConnected(context);
	}

	/**
	 * Pauses the collections for an export.
	 */
	public static void pauseCollections()
	{
		// Collections that come due while paused are skipped by collect, not replayed later.
		paused = true;
		pausedAt = System.currentTimeMillis();
	}

	/**
	 * Resumes the collections after an export, at resumeTime (UTC ms).
	 */
	public static void resumeCollections(long resumeTime)
	{
		paused = false;
		resumedAt = resumeTime;
	}

	/**
	 * Records what the export asks after a failed export or the first success after one: another
	 * try, and whether it is forced.
	 */
	public static void setExportRetry(boolean retry, boolean forced)
	{
		exportRetry = retry;
		// Both fields are overwritten together on every call.
		exportRetryForced = forced;
	}

	/**
	 * Records an event of the collections: its trigger at time (ms) with a value (the export's
	 * failed attempts for ExportStart). pending and extra are not kept.
	 */
	public static void recordEvent(long time, boolean pending, CollectionTrigger trigger, int value, Object extra)
	{
		// Each call overwrites the previous event, so only the latest one is kept.
		lastEvent = trigger;
		lastEventTime = time;
		lastEventValue = value;
	}
}

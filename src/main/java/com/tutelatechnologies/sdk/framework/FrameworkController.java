/*
 * Configures logging, stops the framework in a fixed order and passes database errors to a
 * background repair. initialize sets AppLogger's sink and then, once a context is present, builds
 * a LogFileHandler from a LogConfig for ErrorLogger. stop and shutdown share the stop sequence,
 * and shutdown also removes the lifecycle tracker.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.common.GoogleApiAvailability;

import app.telemetry.AppLogger;
import app.telemetry.BackgroundTracker;
import app.telemetry.DbRecovery;
import app.telemetry.ErrorLogSink;
import app.telemetry.ErrorLogger;
import app.telemetry.LocationService;
import app.telemetry.LogConfig;
import app.telemetry.LogFileHandler;
import app.telemetry.NamedBase;
import app.telemetry.RemoteSettings;
import app.telemetry.RuntimeState;
import app.telemetry.SdkPrefs;

/**
 * Starts the framework's logging, stops and shuts down the framework, and hands database errors
 * to DbRecovery.
 */
public final class FrameworkController
{
	/**
	 * The SDK version, as the requests to the server give it.
	 */
	private static final String SDK_VERSION = "11.0.75";

	/**
	 * Set while initialize builds the handler, so that a line logged meanwhile (by the settings
	 * reads) does not start a second build.
	 */
	private static boolean initializing = false;

	/**
	 * Gives AppLogger its sink and, once RuntimeState.context is set, gives ErrorLogger a new
	 * LogFileHandler whose LogConfig lies under the app's files dir, with the stored deployment
	 * key and the upload URL from RemoteSettings. A handler built while no deployment key is
	 * stored stays disabled; a later call builds a new one.
	 */
	public static synchronized void initialize()
	{
		// The sink is replaced on every call, even when no context is set yet.
		AppLogger.sink = new ErrorLogSink();
		Context context = RuntimeState.context;
		// The method is synchronized, but that lock is reentrant. Only the initializing flag stops
		// a line logged during the build from starting a rebuild on the same thread.
		if (context == null || initializing)
		{
			return;
		}
		initializing = true;
		try
		{
			LogConfig config = new LogConfig(context,
					SdkPrefs.getDeploymentKey(context),
					RemoteSettings.getInstance(context).uploadUrl(),
					SDK_VERSION,
					databaseVersion(),
					String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE));
			// The new handler replaces any earlier one, which is not closed here.
			ErrorLogger.logger = new LogFileHandler(config);
		}
		finally
		{
			// Cleared in finally so that a throwing constructor does not block every later
			// initialize; the exception still reaches the caller.
			initializing = false;
		}
	}

	/**
	 * The version of the open TNData database, or "-32768" (unset) while none is open.
	 */
	private static String databaseVersion()
	{
		// Reads the field directly and checks isOpen, so a closed handle also gives "-32768".
		SQLiteDatabase database = RuntimeState.database;
		if (database != null && database.isOpen())
		{
			return String.valueOf(database.getVersion());
		}
		return "-32768";
	}

	/**
	 * Stops the framework: its listeners and timers (q0_2.stopFramework), the location updates and
	 * their receiver, then the collection session. The four flags are SessionController.stopSession's, handed on unchanged.
	 */
	public static void stop(boolean flag1, boolean flag2, boolean flag3, boolean flag4)
	{
		q0_2.stopFramework(RuntimeState.context);
		LocationService.stopLocationUpdates();
		SessionController.stopSession(flag1, flag2, flag3, flag4);
	}

	/**
	 * Shuts the framework down, as the error kill switch does: the full stop that CrashHandler and
	 * SdkResetTask make (the two flags are stop's first two, the last two are true), then the
	 * activity lifecycle tracker is unregistered.
	 *
	 * @throws NamedBase when RuntimeState.context is not an Application
	 */
	public static void shutdown(boolean flag1, boolean flag2) throws NamedBase
	{
		stop(flag1, flag2, true, true);
		BackgroundTracker.unregisterTracker(RuntimeState.context, RuntimeState.collector);
	}

	/**
	 * Hands a database error to DbRecovery.repairDatabase, on the SDK's executor, so that the
	 * logging call that reports it does not wait for the repair.
	 */
	public static void reportDatabaseError(final DbErrorType type)
	{
		// The context is captured now, so the queued repair uses it even if RuntimeState.context
		// changes later; with no context, no repair is queued.
		final Context context = RuntimeState.context;
		if (context == null)
		{
			return;
		}
		RuntimeState.getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				DbRecovery.repairDatabase(context, type);
			}
		});
	}
}

package app.telemetry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.FrameworkController;
import com.tutelatechnologies.sdk.framework.q0_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * Shared set-up of the tests that run the SDK: one stand-in server for the whole run (the SDK's
 * telemetry.server), the permissions, the state a passed key check leaves (stored key, future
 * expiry), the framework start, and at the end the stop and a reset of the process state that a
 * new process would have fresh.
 */
final class SdkRun
{
	/**
	 * prepare stores this as the DeploymentKey pref and as RuntimeState.tag, so the SDK sees one
	 * key in both places.
	 */
	static final String KEY = "aaa-bbb-ccc";
	/**
	 * Started on the first prepare and kept for every later test, so the requests it has logged
	 * build up across tests.
	 */
	static StandInServer server;
	/**
	 * The requests logged up to the last prepare; received drops these so a test sees only its
	 * own.
	 */
	private static List<StandInServer.Request> before = new ArrayList<>();

	private SdkRun()
	{
	}

	/**
	 * A fresh process state, then the app with its permissions and what a passed key check leaves:
	 * the stored key, an expiry a day ahead and the key kept as RuntimeState.tag. The stand-in runs.
	 */
	static Application prepare() throws Exception
	{
		// Runs first so a framework left by an earlier test is shut down, and its statics cleared,
		// before the new state is written.
		stop();
		if (server == null)
		{
			server = StandInServer.start();
		}
		System.setProperty(RemoteSettings.SERVER_PROPERTY, server.base());
		before = server.received("/");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_WIFI_STATE",
				"android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
		// the device answers a cell-info request (with no cells) instead of letting it time out
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallbackCellInfos(new ArrayList<>());
		SdkPrefs.putString(app, null, "DeploymentKey", KEY);
		// The expiry is in seconds: now / 1000 plus 86400 seconds puts it one day ahead.
		DeploymentKeyRegistration.setExpirationTime(app, System.currentTimeMillis() / 1000L + 86400L);
		RuntimeState.tag = KEY;
		return app;
	}

	/**
	 * prepare, then the framework start that a passed check runs.
	 */
	static Application start() throws Exception
	{
		Application app = prepare();
		q0_2.startFramework(app);
		return app;
	}

	/**
	 * The requests the stand-in received in this test whose path starts with the prefix.
	 */
	static List<StandInServer.Request> received(String prefix)
	{
		// removeAll drops every entry equal to one in the snapshot, so only requests newer than
		// the last prepare remain.
		List<StandInServer.Request> found = server.received(prefix);
		found.removeAll(before);
		return found;
	}

	/**
	 * The device joins a Wi-Fi network, with the broadcasts Android sends for it.
	 */
	static void connectWifi(Context app)
	{
		// The active network reports connected Wi-Fi before the broadcasts go out, so a receiver
		// that queries ConnectivityManager sees the new state.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// The broadcasts go out in the order a device sends them: Wi-Fi connecting, Wi-Fi
		// connected, then the connectivity change.
		Intent connecting = new Intent("android.net.wifi.STATE_CHANGE");
		connecting.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		app.sendBroadcast(connecting);
		Intent connected = new Intent("android.net.wifi.STATE_CHANGE");
		connected.putExtra("networkInfo", wifi);
		app.sendBroadcast(connected);
		Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
		change.putExtra("networkInfo", wifi);
		app.sendBroadcast(change);
	}

	/**
	 * Runs the main and the SDK's loopers until the condition holds; fails after 20 s.
	 */
	static void until(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is wall-clock time, 20 s ahead; the loopers are run without advancing any
		// clock.
		long deadline = System.currentTimeMillis() + 20000L;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(EventDispatcher.getLooper()).idle();
			// The condition is checked before the deadline, so one that first holds on the last
			// pass still passes.
			if (condition.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			// A short real sleep lets background threads, such as the executor's, make progress
			// between passes.
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until the SDK's executor has run what it was given.
	 */
	static void drainExecutor() throws Exception
	{
		// get blocks until the empty task has run; after 10 s it throws TimeoutException and the
		// test fails.
		RuntimeState.getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
	}

	/**
	 * Stops the framework and puts back the process state of a fresh process (the tests share one
	 * process).
	 */
	static void stop() throws Exception
	{
		try
		{
			FrameworkController.shutdown(false, true);
		}
		catch (NamedBase ex)
		{
			// No Application context: nothing was started.
		}
		// Waits up to 10 s real time for the request queue to empty and no request to be in
		// flight, so the executor is not interrupted mid-request; after the deadline it goes on
		// regardless.
		long deadline = System.currentTimeMillis() + 10000L;
		while ((NetworkQueueExecutor.currentTag != null || NetworkRequestQueue.size() > 0) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
		}
		ExecutorService executor = RuntimeState.singleExecutor;
		if (executor != null)
		{
			// shutdownNow interrupts running tasks, and awaitTermination waits up to 10 s; its
			// result is ignored.
			executor.shutdownNow();
			executor.awaitTermination(10, TimeUnit.SECONDS);
		}
		SQLiteDatabase database = RuntimeState.database;
		// The database is closed only if it is still open, and the field is cleared in every case.
		if (database != null && database.isOpen())
		{
			database.close();
		}
		// From here every static goes back to the value a fresh process starts with, because all
		// tests share one JVM.
		RuntimeState.database = null;
		RuntimeState.context = null;
		RuntimeState.initialized = false;
		RuntimeState.helper = null;
		RuntimeState.tag = "";
		RuntimeState.session = null;
		RuntimeState.listener = null;
		RuntimeState.running = false;
		RuntimeState.archiving = false;
		RuntimeState.connectionType = CellInfoData.UNKNOWN;
		LocalBroadcaster.instance = null;
		TelephonyProvider.instance = null;
		ErrorLogger.logger = null;
		ErrorLogger.killSwitchOn = false;
		LogFileHandler.activeHandler = null;
		TelemetryFlags.cellEnabled = false;
		LocationService.locationRegistered = false;
		ConnectivityReceiver.connectionType = CellInfoData.UNKNOWN;
		ConnectivityReceiver.lastNetworkName = "-16384";
		ConnectivityReceiver.resetTimers();
		ConnectivityReceiver.resetSignalValues();
		ConnDetailsReporter.lastWiFiReportTime = 0L;
		ConnDetailsReporter.lastCellReportTime = 0L;
		BackgroundTracker.currentState = AppState.UNKNOWN.getValue();
		BackgroundTracker.activityStates.clear();
		BackgroundTracker.wasBackgrounded = false;
		NetworkRequestQueue.consecutiveCount = 0;
		DataQuota.usedData = 0L;
	}
}

/*
 * Runs the SDK's jobs end to end under Robolectric. Most tests start the SDK with SdkRun.start and
 * trigger a job the way the platform would: a connectivity broadcast, a location fix, an activity
 * lifecycle step or a log call. They then poll with SdkRun.until for the resulting database row,
 * request or field. Requests the SDK sends are read back through SdkRun.received, and the uploads
 * and uploadedLogs helpers cut the zipped payloads out of the multipart bodies. Tests that must
 * set something up before the framework starts use SdkRun.prepare and call q0_2.startFramework
 * themselves. The @After hook stops the SDK after every test.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.SessionController;
import com.tutelatechnologies.sdk.framework.q0_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * The jobs of the running SDK, each from the framework start that a passed key check runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningSdkTest
{
	@After
	public void stop() throws Exception
	{
		// Runs even when a test fails, so a started SDK never carries over into the next test.
		SdkRun.stop();
	}

	@Test
	public void connectionChangesGiveConnectionRows() throws Exception
	{
		Application app = SdkRun.start();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
				true, NetworkInfo.State.CONNECTED);
		// The mobile network is set as the active network and also sent in the broadcast extra, so
		// both sources agree.
		shadowOf(manager).setActiveNetworkInfo(mobile);
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", mobile));
		SdkRun.until("the mobile row", () -> connectionStatuses().size() == 1);

		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
				true, NetworkInfo.State.DISCONNECTED);
		// Clearing the active network and broadcasting a disconnected network gives the second
		// row. The rows come back in insertion order, MOBILE then NONE.
		shadowOf(manager).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", lost));
		SdkRun.until("the row of the loss", () -> connectionStatuses().size() == 2);
		assertEquals(List.of(CellInfoData.MOBILE.getValue(), CellInfoData.NONE.getValue()), connectionStatuses());
	}

	@Test
	public void wifiConnectionSendsReport() throws Exception
	{
		Application app = SdkRun.start();
		SdkRun.connectWifi(app);

		SdkRun.until("a Wi-Fi report", () -> !SdkRun.received("/v3/wifi").isEmpty());
		StandInServer.Request report = SdkRun.received("/v3/wifi").get(0);
		// The report body is JSON carrying the test key and both Wi-Fi identifiers.
		JSONObject json = new JSONObject(report.bodyText());
		assertEquals("POST", report.method);
		assertEquals(SdkRun.KEY, json.getString("deploymentKey"));
		assertTrue(json.has("ssid") && json.has("bssid"));
	}

	@Test
	public void firstLocationFixExportsDatabaseWithItsRows() throws Exception
	{
		// prepare rather than start, because the network provider has to be enabled before the
		// framework starts.
		Application app = SdkRun.prepare();
		LocationManager manager = startWithNetworkLocation(app);
		SdkRun.connectWifi(app);
		SdkRun.until("the Wi-Fi row", () -> connectionStatuses().contains(CellInfoData.WIFI.getValue()));
		// The rows stored before the fix, to be compared with the rows inside the uploaded
		// database.
		List<Integer> rows = connectionStatuses();

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.8584);
		fix.setLongitude(2.2945);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);

		SdkRun.until("the database upload", () -> uploads("TNData_").size() == 1);
		byte[] zip = uploads("TNData_").get(0);
		// The zip entry is written to a temporary file because SQLiteDatabase opens a path, not
		// bytes.
		File copy = File.createTempFile("TNData", ".sqlite");
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			ZipEntry entry = in.getNextEntry();
			assertTrue(entry.getName(), entry.getName().startsWith("TNData_"));
			Files.write(copy.toPath(), in.readAllBytes());
		}
		SQLiteDatabase uploaded = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try
		{
			assertEquals(rows, connectionStatuses(uploaded));
		}
		finally
		{
			// Closed and deleted even when the comparison fails.
			uploaded.close();
			copy.delete();
		}
		// After the export, RuntimeState.running is false and the Connection table is empty.
		SdkRun.until("the cleared database", () -> !RuntimeState.running && connectionStatuses().isEmpty());
	}

	@Test
	public void receiverThrowingOnDispatcherStopsSdk() throws Exception
	{
		Application app = SdkRun.start();
		LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				throw new IllegalStateException("receiver failed");
			}
		}, new IntentFilter("test_throw"));

		// The throwing receiver runs on the broadcaster's dispatch path. The loop below then polls
		// every 20 ms for up to 10 seconds until q0_2.running drops, and the cell flag is expected
		// to be off too.
		LocalBroadcaster.getInstance(app).sendBroadcast(new Intent("test_throw"));

		long deadline = System.currentTimeMillis() + 10000L;
		while (q0_2.running && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
		}
		assertFalse(q0_2.running);
		assertFalse(TelemetryFlags.cellEnabled);
	}

	@Test
	public void errorLogReachesLogFileAndOnWifiTheStandIn() throws Exception
	{
		Application app = SdkRun.start();
		// The cast holds while the SDK runs with its file logger.
		LogFileHandler handler = (LogFileHandler) ErrorLogger.getLogger();
		ErrorLogger.logWarningMessage("RunningSdkTest", "first warning");
		// Draining first means the warning is written before the file is read. Off Wi-Fi, no log
		// zip is uploaded.
		SdkRun.drainExecutor();
		assertTrue(new String(Files.readAllBytes(handler.config.logFile.toPath()), StandardCharsets.UTF_8).contains("first warning"));
		assertTrue(uploads("tlog_").isEmpty());

		SdkRun.connectWifi(app);
		// Waits for the Wi-Fi connection type before logging the error, so the error is raised
		// while on Wi-Fi.
		SdkRun.until("Wi-Fi", () -> ConnectivityReceiver.connectionType == CellInfoData.WIFI);
		ErrorLogger.logError(LogLevel.ERROR.code, "RunningSdkTest", "second failure", null);

		SdkRun.until("the log upload", () -> uploadedLogs().contains("second failure"));
		// The earlier warning, kept in the file while off Wi-Fi, is uploaded with the later error.
		assertTrue(uploadedLogs().contains("first warning"));
	}

	@Test
	public void locationFromLocationManagerReachesLocationService() throws Exception
	{
		Application app = SdkRun.prepare();
		LocationManager manager = startWithNetworkLocation(app);

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.507491);
		fix.setLongitude(-0.127761);
		fix.setAltitude(35.0);
		fix.setAccuracy(12.0f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);

		// Compares exactly, with a delta of 0.0. The rounded values keep four decimals: 51.507491
		// becomes 51.5075 and -0.127761 becomes -0.1278.
		SdkRun.until("the fix", () -> GoogleLocationService.lastLat == 51.507491);
		assertEquals(-0.127761, GoogleLocationService.lastLng, 0.0);
		assertEquals(51.5075, GoogleLocationService.lastRoundedLat, 0.0);
		assertEquals(-0.1278, GoogleLocationService.lastRoundedLng, 0.0);
		assertEquals(35.0, GoogleLocationService.lastAltitude, 0.0);
		assertTrue(GoogleLocationService.hasLastLocation());
	}

	@Test
	public void databaseErrorLeadsToRepair() throws Exception
	{
		Application app = SdkRun.start();
		// The old database object is kept so the wait can tell when it has been replaced.
		SQLiteDatabase database = RuntimeState.getDatabase();
		database.execSQL("DROP TABLE Connection");
		// A two-column Connection table makes the next insert fail.
		database.execSQL("CREATE TABLE Connection (id INTEGER PRIMARY KEY, status INTEGER)");

		SdkRun.connectWifi(app);

		// the failed insert's SQLiteException reaches DbRecovery, which reopens the database and
		// rebuilds the table
		SdkRun.until("the repaired table", () -> RuntimeState.database != database && columnCount() > 2
				&& !PrefStore.getBooleanPref(app, "tut:DB_FAILURE_PREFERENCE"));
	}

	@Test
	public void configRefusedOnSignature() throws Exception
	{
		// prepare without start, with the receiver registered before startFramework, so the config
		// result cannot be missed.
		Application app = SdkRun.prepare();
		AtomicReference<Intent> result = new AtomicReference<>();
		LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				result.set(intent);
			}
		}, new IntentFilter("TU: Configuration_Refreshed"));
		q0_2.startFramework(app);

		SdkRun.until("the config result", () -> result.get() != null);
		assertTrue(result.get().getBooleanExtra("SIGNATURE_FAILURE", false));
		// The default is true, so this assertion also fails when the extra is missing.
		assertFalse(result.get().getBooleanExtra("TU: DOWNLOAD_DSC_SUCCESS", true));
		assertTrue(SdkRun.received("/v1/config").get(0).query.contains("token=" + SdkRun.KEY));
		// After the refusal, no signature is stored and the SharedPreferencesStore is left empty.
		assertNull(SdkPrefs.getGlobalString(app, "LastSuccessfulDSCSignature"));
		assertTrue(new SharedPreferencesStore(app).preferences.getAll().isEmpty());
	}

	@Test
	public void downloadOfAnErrorWithoutBodyGivesItsStatus() throws Exception
	{
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the 404 with no response body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try
		{
			DownloadResult result = new HttpDownloader().download(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/config"));
			// The error status comes back in the result with an empty body rather than as an
			// exception.
			assertEquals(404, result.statusCode);
			assertEquals(0, result.body.length);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void activityGoingToBackgroundChangesTrackedState() throws Exception
	{
		Application app = SdkRun.start();
		// setup() carries the activity through create, start and resume, so the app begins in the
		// foreground.
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

		activity.pause().stop();
		SdkRun.until("the background", () -> BackgroundTracker.currentState == AppState.BACKGROUND.getValue());
		// Going to the background leaves a positive value under "dev_config_3".
		assertTrue(SdkPrefs.getLong2(app, "dev_config_3") > 0L);

		activity.restart().resume();
		SdkRun.until("the foreground", () -> BackgroundTracker.currentState == AppState.FOREGROUND.getValue());
		// Returning to the foreground also leaves a session running.
		assertTrue(SessionController.isSessionRunning());
	}

	/**
	 * The device's network location provider on, then the framework start; the device's
	 * LocationManager, to simulate fixes on.
	 */
	private static LocationManager startWithNetworkLocation(Application app)
	{
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Must come before startFramework for the provider to count as on at start.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		q0_2.startFramework(app);
		return manager;
	}

	private static List<Integer> connectionStatuses()
	{
		return connectionStatuses(RuntimeState.getDatabase());
	}

	private static List<Integer> connectionStatuses(SQLiteDatabase database)
	{
		List<Integer> statuses = new ArrayList<>();
		// Try-with-resources closes the cursor. Statuses come back in the table's row order.
		try (Cursor rows = database.rawQuery("SELECT status FROM Connection", null))
		{
			while (rows.moveToNext())
			{
				statuses.add(rows.getInt(0));
			}
		}
		return statuses;
	}

	private static int columnCount()
	{
		try (Cursor rows = RuntimeState.getDatabase().rawQuery("PRAGMA table_info(Connection)", null))
		{
			return rows.getCount();
		}
	}

	/**
	 * The zips uploaded in this test whose file name starts with the prefix (the "payload" part
	 * of each multipart body).
	 */
	private static List<byte[]> uploads(String prefix)
	{
		List<byte[]> zips = new ArrayList<>();
		for (StandInServer.Request request : SdkRun.received("/v1/upload"))
		{
			String body = request.bodyText();
			int header = body.indexOf("name=\"payload\"; filename=\"" + prefix);
			if (header >= 0)
			{
				// The part's data begins after the blank line (+4 skips "\r\n\r\n") and ends
				// before the "\r\n--*****" boundary. If that boundary is missing, indexOf returns
				// -1 and substring throws.
				int start = body.indexOf("\r\n\r\n", header) + 4;
				int end = body.indexOf("\r\n--*****", start);
				// ISO-8859-1 turns each char in the range 0–255 back into one byte of the same
				// value.
				zips.add(body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return zips;
	}

	/**
	 * The text of the log zips uploaded in this test.
	 */
	private static String uploadedLogs()
	{
		StringBuilder text = new StringBuilder();
		for (byte[] zip : uploads("tlog_"))
		{
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
			{
				while (in.getNextEntry() != null)
				{
					// Every entry of every log zip is appended as UTF-8 text.
					text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			catch (java.io.IOException e)
			{
				// The IOException is rethrown unchecked, so the method declares no checked
				// exception and can be called inside the upload-wait condition.
				throw new AssertionError(e);
			}
		}
		return text.toString();
	}
}

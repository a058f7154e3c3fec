/*
 * Drives DataCollectionTask ticks (throughput, passive cell and video) under Robolectric against
 * StandInServer, then checks what they leave in the throughput history, the SCI and VTable tables
 * and the server's request log; it also calls the quota, test-size and history-prune helpers
 * directly. start() points HTTPS and RemoteSettings at the server, stores a deployment key that
 * expires a day ahead, starts the framework and empties the tables, so every test begins with no
 * rows. stop() stops the framework and puts the JVM-wide SSL factory back. The ticks do their work
 * on the SDK's executor, so results are polled through await, which idles EventDispatcher's looper
 * before each check.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.FrameworkController;
import com.tutelatechnologies.sdk.framework.ResultState;
import com.tutelatechnologies.sdk.framework.SessionHelper;
import com.tutelatechnologies.sdk.framework.ThroughputTestSize;
import com.tutelatechnologies.sdk.framework.q0_2;
import com.tutelatechnologies.sdk.framework.ThroughputTestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;

import standin.StandInServer;

/**
 * The timed collections (q0_2.scheduleCollection through DataCollectionTask ticks, behind a passed key check), the
 * video link and server choice they rest on, against the stand-in server; then the rules: the
 * quotas' window and cost, the test sizes and the throughput history's prune.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedCollectionTest
{
	/**
	 * One day in milliseconds; the tests move quota start times 30 days into the past with it.
	 */
	private static final long DAY_MS = 86400000L;
	/**
	 * Static, so one server serves every test of the class; it is started in the first start() and
	 * stopped once in stopServer().
	 */
	private static StandInServer server;
	private Application app;
	private SessionHelper helper;
	/**
	 * The default SSL socket factory is JVM-wide, so the one in place before the test is kept here
	 * and restored in stop().
	 */
	private SSLSocketFactory previousFactory;

	@Before
	public void start() throws Exception
	{
		// Only the first test starts the server; later tests reuse it.
		if (server == null)
		{
			server = StandInServer.start();
		}
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
		// Sends the SDK's remote-settings requests to the local server rather than to its usual
		// host.
		System.setProperty(RemoteSettings.SERVER_PROPERTY, server.base());
		app = RuntimeEnvironment.getApplication();
		// Grants the location, phone-state and network permissions ahead of any collection that
		// may check them.
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
		// the settings, pointing at the stand-in
		helper = RuntimeState.helper = new SessionHelper();
		// The key and its expiry must be stored before startFramework runs, so that the key check
		// behind the timed collections passes.
		SdkPrefs.putString(app, null, "DeploymentKey", "aaa-bbb-ccc");
		// The expiry is in seconds, not milliseconds: now plus 86400 s puts it one day ahead.
		DeploymentKeyRegistration.setExpirationTime(app, System.currentTimeMillis() / 1000L + 86400L);
		q0_2.startFramework(app);
		// Rows left by an earlier test would meet the count that rows() waits for too soon and
		// would break the exact row lists asserted below.
		for (String table : new String[] {"SCI", "VTable", "VTableABR"})
		{
			RuntimeState.getDatabase().delete(table, null, null);
		}
	}

	@After
	public void stop()
	{
		// Stops the framework between tests so that the next start() starts it again from the new
		// settings.
		FrameworkController.stop(false, false, false, false);
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
		// Cleared so that a later run of the class starts a fresh server.
		server = null;
	}

	@Test
	public void throughputTickKeepsTimedDownloadInHistory() throws Exception
	{
		// SMALL_TEST sets the sizes checked below: a 500000-byte download and a 250000-byte upload
		// charged to the quota.
		helper.testSize = ThroughputTestSize.SMALL_TEST;
		// The first flag selects the throughput tick; the passive test sets the third and the
		// video test the fourth.
		new DataCollectionTask(true, false, false, false).run();
		HistoricalRecord record = await(new Callable<HistoricalRecord>()
		{
			@Override
			public HistoricalRecord call()
			{
				// Returns the first record of whichever key holds one; null while the history is
				// still empty keeps await polling.
				for (List<HistoricalRecord> records : HistoricalStore.loadAllTpHistory().values())
				{
					return records.isEmpty() ? null : records.get(0);
				}
				return null;
			}
		});
		assertEquals(500000L, record.transBytesSum);
		assertTrue(record.dltp > 0);
		// The download request asks the server for exactly the SMALL_TEST size that the stored
		// record's transBytesSum shows.
		assertEquals("size=500000", server.received("/qt/download").get(0).query);
		// the 30-day quota is charged with the test's upload and download cost
		assertEquals(QuotaUtils.quotaCost(250000) + QuotaUtils.quotaCost(500000), QuotaUtils.getCurrentQuota(app, "0"));
	}

	@Test
	public void passiveTickKeepsCellsAsSciRows() throws Exception
	{
		CellIdentityLte lte = CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(1234567).setTac(4321)
				.setPci(101).setEarfcn(5230).build();
		// The NCI is above the int range, so the SCI row shows whether it is kept as a long.
		CellIdentityNr nr = CellIdentityNrBuilder.newBuilder().setMcc("310").setMnc("260").setNci(68719476000L).setTac(77)
				.setPci(7).setNrarfcn(620000).build();
		List<CellInfo> cells = List.of(CellInfoLteBuilder.newBuilder().setCellIdentity(lte).setRegistered(true).build(),
				CellInfoNrBuilder.newBuilder().setCellIdentity(nr).setRegistered(false).build());
		TelephonyManager manager = app.getSystemService(TelephonyManager.class);
		shadowOf(manager).setAllCellInfo(cells);
		// Both the synchronous cell list and the callback list are set, so the cells reach the
		// tick whichever way it asks for them.
		shadowOf(manager).setCallbackCellInfos(cells);

		new DataCollectionTask(false, false, true, false).run();
		// Ordering by CV1 descending puts the registered LTE cell (1) ahead of the unregistered NR
		// cell (0), so the list compares in a fixed order.
		List<String> rows = await(rows("SELECT CV2, CV3, CV4, CV5, CV6, CV1, CV0 FROM SCI ORDER BY CV1 DESC", 2));
		assertEquals(List.of(ResultState._4G.toValue() + "|1234567|4321|310|260|1|2",
				ResultState._5G.toValue() + "|68719476000|77|310|260|0|2"), rows);
	}

	@Test
	public void videoTickWritesRowWithResolvedLink() throws Exception
	{
		// A page under page/hidden has no MP4 link, so the tick has to resolve the link through
		// the remote /v1/3/clip call checked below.
		helper.videoTestUrl = server.httpsBase() + "page/hidden/clip";
		helper.videoTestName = "clip";
		helper.mediaResolverUrl = server.httpsBase();
		helper.videoDuration = 0;
		new DataCollectionTask(false, false, false, true).run();
		List<String> rows = await(rows("SELECT TV15, TV16 FROM VTable", 1));
		assertEquals(List.of("[-32768,https://127.0.0.1/media/clip.mp4,4,-16384]|0"), rows);
		assertEquals(1, server.received("/v1/3/clip").size());
	}

	@Test
	public void mp4LinkIsFoundInPage()
	{
		Mp4UrlResolver resolver = new Mp4UrlResolver(videoConfig(server.httpsBase() + "page/movie", "movie"));
		assertEquals("https://127.0.0.1/media/movie.mp4", resolver.resolveVideoUrl(app, server.httpsBase(), "aaa-bbb-ccc"));
		// The link is found in the page itself, so no remote resolver request is made.
		assertTrue(server.received("/v1/3/movie").isEmpty());
	}

	@Test
	public void remoteResolverAnswersForPageWithoutLink()
	{
		DashManifestParser parser = new DashManifestParser(videoConfig(server.httpsBase() + "page/hidden/show", ""));
		// For a page without a link this parser posts a multipart form to /v1/6/; the body check
		// below shows the deployment key sent as its "deployment" field.
		assertEquals("https://127.0.0.1/media/show.mp4", parser.fetchManifest(app, server.httpsBase(), "aaa-bbb-ccc"));
		String body = server.received("/v1/6/").get(0).bodyText();
		assertTrue(body.contains("name=\"deployment\"\r\n\r\naaa-bbb-ccc\r\n"));
	}

	@Test
	public void nearestServerIsChosen() throws Exception
	{
		// "far" is roughly 74° west of the device, "unplaced" has no coordinates, and "near" is
		// about 0.1° from the device in both latitude and longitude.
		String servers = "[{\"server\":\"far\",\"downloadThroughput\":\"farDown\",\"latitude\":40.0,\"longitude\":-74.0},"
				+ "{\"server\":\"unplaced\",\"downloadThroughput\":\"unplacedDown\"},"
				+ "{\"server\":\"near\",\"downloadThroughput\":\"nearDown\",\"latitude\":51.6,\"longitude\":-0.2}]";
		ThroughputTestConfig config = new ThroughputTestConfig(new JSONObject().put("qtServers", new org.json.JSONArray(servers)), "defDown",
				"defUp", "defServer", 0L, ThroughputTestSize.MICRO_TEST, "0");
		// selectServers reads the last rounded location from these static fields.
		GoogleLocationService.lastRoundedLat = 51.5;
		GoogleLocationService.lastRoundedLng = -0.1;
		try
		{
			// the unplaced server is skipped, the missing upload comes from the defaults
			assertEquals(List.of("nearDown", "defUp", "near"), List.of(QtServerSelector.selectServers(config)));
			// A latitude of -32768 counts as no known location, so all three defaults come back.
			GoogleLocationService.lastRoundedLat = -32768;
			assertEquals(List.of("defDown", "defUp", "defServer"), List.of(QtServerSelector.selectServers(config)));
		}
		finally
		{
			// Reset in finally so that the static location does not leak into other tests even
			// when an assertion fails.
			GoogleLocationService.lastRoundedLat = GoogleLocationService.lastRoundedLng = -32768;
		}
	}

	// ---- the rules ----

	@Test
	public void testSizeQuotaChargesCostAndRestartsAfterThirtyDays() throws Exception
	{
		// Equal sizes give equal costs in the two helpers:
		// MonthlyQuotaStore.computeRetryDelay(3000) below also gives 9240. A size of 0 costs
		// nothing.
		assertEquals(9240L, QuotaUtils.quotaCost(3000));
		assertEquals(700L, QuotaUtils.quotaCost(100));
		assertEquals(0L, QuotaUtils.quotaCost(0));
		// THREE_ONE uploads 1000000 bytes and downloads 3000000, so one such test costs the two
		// sizes' costs added together.
		long cost = QuotaUtils.quotaCost(1000000) + QuotaUtils.quotaCost(3000000);
		// A limit of 2×cost−1 lets one test through, but a second would reach 2×cost and go over.
		ThroughputTestConfig config = new ThroughputTestConfig(new JSONObject(), null, null, null, 2 * cost - 1, ThroughputTestSize.THREE_ONE, "co");

		// With false the quota is only checked: the call passes, yet the counter stays at 0.
		assertTrue(QuotaUtils.tryConsumeQuota(app, config, false));
		assertEquals(0L, QuotaUtils.getCurrentQuota(app, "co"));
		assertTrue(QuotaUtils.tryConsumeQuota(app, config, true));
		assertEquals(cost, QuotaUtils.getCurrentQuota(app, "co"));
		// cost already used plus cost needed is 2×cost, which is above 2×cost−1, so the call is
		// refused.
		assertFalse(QuotaUtils.tryConsumeQuota(app, config, true));
		// a quota of 0 sets no limit
		assertTrue(QuotaUtils.tryConsumeQuota(app, new ThroughputTestConfig(new JSONObject(), null, null, null, 0L, ThroughputTestSize.THREE_ONE, "co"), true));

		// A start time 30 days back ends the window, so the counter restarts and is charged afresh
		// to just cost.
		QoSPreferences.putPreferenceLong(app, "TestSizeQuotaStartTime:co", System.currentTimeMillis() - 30 * DAY_MS);
		assertTrue(QuotaUtils.tryConsumeQuota(app, config, true));
		assertEquals(cost, QuotaUtils.getCurrentQuota(app, "co"));
	}

	@Test
	public void monthlyCellQuotaChargesUpToLimitAndResetsItsOwnCounters()
	{
		assertEquals(9240L, MonthlyQuotaStore.computeRetryDelay(3000));
		assertEquals(2360L, MonthlyQuotaStore.estimateOverhead(10, 100));
		// Charges 600 of 1000. Another 600 would make 1200, over the limit, so the next call is
		// refused.
		assertTrue(MonthlyQuotaStore.tryConsumeQuota(app, 600, true, 1000, "CurrentMonthlyCellUsage"));
		assertFalse(MonthlyQuotaStore.tryConsumeQuota(app, 600, true, 1000, "CurrentMonthlyCellUsage"));
		// 600 + 400 = 1000 fits within the limit, but false does not charge, so 1000 − 600 = 400
		// remains.
		assertTrue(MonthlyQuotaStore.tryConsumeQuota(app, 400, false, 1000, "CurrentMonthlyCellUsage"));
		assertEquals(400L, MonthlyQuotaStore.remainingQuota(app, 1000, "CurrentMonthlyCellUsage"));
		// a limit of 0 allows nothing
		assertFalse(MonthlyQuotaStore.tryConsumeQuota(app, 1, false, 0, "CurrentMonthlyCellUsageVIDEO"));

		// The window has not expired, so nothing is reset and the 600 stays.
		assertFalse(MonthlyQuotaStore.resetQuotaIfExpired(app, "MonthlyCellQuotaStartTime"));
		assertEquals(600L, MonthlyQuotaStore.getStoredValue(app, "CurrentMonthlyCellUsage"));
		String expired = String.valueOf(System.currentTimeMillis() - 30 * DAY_MS);
		SdkPrefs.putString(app, null, "MonthlyCellQuotaStartTime", expired);
		SdkPrefs.putString(app, null, "MonthlyCellQuotaVidStartTime", expired);
		SdkPrefs.putString(app, null, "CurrentMonthlyCellUsageVIDEO", "50");
		// Resetting by the cell start-time key clears only CurrentMonthlyCellUsage; the video
		// counter keeps its 50 until its own key is reset.
		assertTrue(MonthlyQuotaStore.resetQuotaIfExpired(app, "MonthlyCellQuotaStartTime"));
		assertEquals(0L, MonthlyQuotaStore.getStoredValue(app, "CurrentMonthlyCellUsage"));
		assertEquals(50L, MonthlyQuotaStore.getStoredValue(app, "CurrentMonthlyCellUsageVIDEO"));
		assertTrue(MonthlyQuotaStore.resetQuotaIfExpired(app, "MonthlyCellQuotaVidStartTime"));
		assertEquals(0L, MonthlyQuotaStore.getStoredValue(app, "CurrentMonthlyCellUsageVIDEO"));
	}

	@Test
	public void everyTestSizeTakesTheSameNamedParameters()
	{
		// For every size, the assertions match endpoint to getEndpoint, duration to getUploadBytes
		// and packetCount to getDownloadBytes of the ThroughputTestParams of the same name.
		for (ThroughputTestSize size : ThroughputTestSize.values())
		{
			TestTypeParams params = new TestTypeParams(size);
			ThroughputTestParams expected = ThroughputTestParams.valueOf(size.name());
			assertEquals(size.name(), expected.getEndpoint(), params.endpoint);
			assertEquals(size.name(), expected.getUploadBytes(), params.duration);
			assertEquals(size.name(), expected.getDownloadBytes(), params.packetCount);
		}
		TestTypeParams threeOne = new TestTypeParams(ThroughputTestSize.THREE_ONE);
		assertEquals(3000000, threeOne.packetCount);
		assertEquals(1000000, threeOne.duration);
	}

	@Test
	public void historyPruneKeepsRecentRecordsUpToThreeTimesMaxRecords()
	{
		// maxRecords sets both the prune cap (3 × 2 = 6 records per key) and how many records the
		// readers return (2).
		helper.maxRecords = 2;
		helper.retentionDays = 30;
		long now = System.currentTimeMillis() / 1000L;
		// kept 45 days (1.5 x 30): the 50-day-old record goes
		HistoricalStore.addTpRecord(3, 0, new HistoricalRecord(now - 50 * 86400L, 1.0, 1L, 0, 0));
		HistoricalStore.addTpRecord(3, 0, new HistoricalRecord(now - 40 * 86400L, 2.0, 2L, 0, 0));
		HistoricalStore.addTpRecord(3, 0, new HistoricalRecord(now, 3.0, 3L, 0, 0));
		// Eight recent records for key 13 with bytes 1 to 8, oldest first; the prune keeps only
		// the newest 6, bytes 3 to 8.
		for (int i = 1; i <= 8; i++)
		{
			HistoricalStore.addTpRecord(13, 0, new HistoricalRecord(now - 100 + i, i, i, 0, 0));
		}

		HistoricalStore.purgeOldHistoricals();
		// Key 3 loses only its 50-day-old record: the 40-day one is within 45 days, and two
		// records are under the cap of 6.
		assertEquals(List.of(2L, 3L), bytes(HistoricalStore.readTpHistory(app, 3)));
		assertEquals(List.of(3L, 4L, 5L, 6L, 7L, 8L), bytes(HistoricalStore.readTpHistory(app, 13)));
		// the readers give the last maxRecords
		assertEquals(List.of(7L, 8L), bytes(HistoricalStore.getTpHistory(13, 0)));
	}

	/**
	 * Each record carries its own byte count, so the list of byte counts shows which records
	 * survived and in what order.
	 */
	private static List<Long> bytes(List<HistoricalRecord> records)
	{
		List<Long> values = new ArrayList<>();
		for (HistoricalRecord record : records)
		{
			values.add(record.transBytesSum);
		}
		return values;
	}

	/**
	 * Builds a video TestConfig that holds only the page URL and the video name; its lists are
	 * empty and its map is null.
	 */
	private static TestConfig videoConfig(String url, String name)
	{
		return new TestConfig(4, url, 0, 0L, 1, name, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
				new ArrayList<Integer>(), new ArrayList<Double[]>(), "", "", 1, new ArrayList<String[]>(), 0, null, (Map<String, String>) null);
	}

	/**
	 * The rows of the query, each its columns joined by "|", or null while there are fewer than count.
	 */
	private static Callable<List<String>> rows(final String sql, final int count)
	{
		return new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				List<String> rows = new ArrayList<>();
				// The try-with-resources closes the cursor on every poll.
				try (Cursor cursor = RuntimeState.getDatabase().rawQuery(sql, null))
				{
					while (cursor.moveToNext())
					{
						StringBuilder row = new StringBuilder(cursor.getString(0));
						for (int i = 1; i < cursor.getColumnCount(); i++)
						{
							row.append('|').append(cursor.getString(i));
						}
						rows.add(row.toString());
					}
				}
				// Null rather than a short list, so that await keeps polling until the tick has
				// written all the expected rows.
				return rows.size() < count ? null : rows;
			}
		};
	}

	/**
	 * Runs the SDK's dispatcher until the check gives a value (the collections run on the SDK's
	 * executor).
	 */
	private static <T> T await(Callable<T> check) throws Exception
	{
		// 150 polls with 100 ms pauses wait about 15 seconds before failing with "no result".
		for (int i = 0; i < 150; i++)
		{
			// Runs the work posted to the SDK's looper so that the collection can advance before
			// each check.
			shadowOf(EventDispatcher.getLooper()).idle();
			T value = check.call();
			if (value != null)
			{
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no result");
	}
}

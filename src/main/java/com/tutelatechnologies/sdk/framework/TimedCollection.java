/*
 * Runs the parts of one collection in a fixed order. A connection snapshot is taken and recorded
 * first and shared by every later part, then the flagged or trigger-specific tests run. The
 * throughput and response tests open HTTP connections through open, which takes its timeouts from
 * the settings. The cell sample and the video test write rows through insert, which drops them
 * while an export or archive runs. The video row may be written later, when VideoStopTask calls
 * the recorder's stop after the test's timeout. Settings are read afresh from RuntimeState's
 * helper on each call.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import app.telemetry.DatabaseHelper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.AbrTableMapper;
import app.telemetry.CellInfoCollector;
import app.telemetry.CellInfoValues;
import app.telemetry.CellRecord;
import app.telemetry.ConnReportData;
import app.telemetry.ConnectionRecord;
import app.telemetry.ConnectivityReceiver;
import app.telemetry.DashManifestParser;
import app.telemetry.ErrorLogger;
import app.telemetry.EventDispatcher;
import app.telemetry.HistoricalRecord;
import app.telemetry.HistoricalStore;
import app.telemetry.MediaSourceFactory;
import app.telemetry.MediaUrlResolver;
import app.telemetry.MonthlyQuotaStore;
import app.telemetry.Mp4UrlResolver;
import app.telemetry.QosSnapshot;
import app.telemetry.QtServerSelector;
import app.telemetry.QuotaUtils;
import app.telemetry.RuntimeState;
import app.telemetry.SdkPrefs;
import app.telemetry.SignalConfig;
import app.telemetry.TelephonyProvider;
import app.telemetry.TestConfig;
import app.telemetry.ThroughputTestConfig;
import app.telemetry.TestTypeParams;
import app.telemetry.VTableMapper;
import app.telemetry.VideoStopTask;

/**
 * The parts of one timed collection (q0_2.scheduleCollection): the connection snapshot every trigger takes, the
 * throughput test (its result kept in HistoricalStore's throughput history), the server response
 * test, the passive cell sample (SCI rows) and the video test (a VTable or VTableABR row).
 */
public final class TimedCollection
{
	private static final String TAG = "TTQoSTests";

	/**
	 * The last response time measured (ms) and the server it was measured on.
	 */
	public static volatile long lastResponseTime = -16384L;
	/**
	 * Stays null until a response test gets a 200 answer; any other answer changes neither field.
	 */
	public static volatile String lastResponseServer = null;

	/**
	 * Runs the parts of a collection; a failure is logged and ends it.
	 */
	public static void run(Context context, boolean throughput, boolean video, CollectionTrigger trigger)
	{
		// A single try covers every part, so a throw in the throughput test also skips the
		// response test, the cell sample and the video test for this run.
		try
		{
			CellInfoData type = CellInfoCollector.getConnectionType(context);
			QosSnapshot snapshot = ConnectivityReceiver.buildRecord(context, System.currentTimeMillis(), type);
			// The connection state is updated before any test, so the tests below run against the
			// snapshot just recorded.
			ConnectivityReceiver.updateConnectionState(context, snapshot);
			if (throughput)
			{
				throughputTest(context, type, snapshot);
			}
			// These two parts depend only on the trigger, not on the throughput and video flags.
			if (trigger == CollectionTrigger.OnServerResponseTimer)
			{
				serverResponseTest();
			}
			if (trigger == CollectionTrigger.OnPassiveTimer)
			{
				passiveSample(context, snapshot);
			}
			if (video)
			{
				videoTest(context, snapshot);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logWarningWithCause(TAG, "Collection " + trigger + " failed", e);
		}
	}

	/**
	 * A timed download of the test size from the nearest server, when the company's 30-day quota
	 * (and on cellular the monthly cell quota) holds it.
	 */
	private static void throughputTest(Context context, CellInfoData type, QosSnapshot snapshot) throws Exception
	{
		ThroughputTestConfig config = testConfig();
		String[] servers = QtServerSelector.selectServers(config);
		TestTypeParams size = new TestTypeParams(config.testParameters);
		// Index 0 is the download server. The first quota call passes false; the quota is called
		// again with true only after the cellular quota has also held.
		if (servers[0] == null || size.packetCount == 0 || !QuotaUtils.tryConsumeQuota(context, config, false))
		{
			return;
		}
		if (CommonUtils.isMobile(type))
		{
			// computeRetryDelay is the download's cost (QuotaUtils.quotaCost's formula).
			MonthlyQuotaStore.resetQuotaIfExpired(context, "MonthlyCellQuotaStartTime");
			// Only cellular connections are charged to the monthly cell quota, after an expired
			// month has been reset. A refusal ends the test before any byte is fetched.
			if (!MonthlyQuotaStore.tryConsumeQuota(context, MonthlyQuotaStore.computeRetryDelay(size.packetCount), true,
					RuntimeState.getHelper().monthlyCellQuota, "CurrentMonthlyCellUsage"))
			{
				return;
			}
		}
		QuotaUtils.tryConsumeQuota(context, config, true);
		long start = System.nanoTime();
		long bytes = 0L;
		// The requested size is sent as a query parameter on the download URL.
		HttpURLConnection connection = open(servers[0] + "?size=" + size.packetCount);
		try
		{
			// A non-200 answer returns without adding a history record; the finally block still
			// disconnects.
			if (connection.getResponseCode() != 200)
			{
				return;
			}
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			// Counts the bytes that actually arrive until read returns -1, which can differ from
			// the size requested.
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			{
				bytes += n;
			}
			in.close();
		}
		finally
		{
			connection.disconnect();
		}
		// kbit/s
		double dltp = bytes * 8000000.0 / Math.max(1L, System.nanoTime() - start);
		// dltp converts to kbit/s: 1,000,000 bytes in 2 s (2,000,000,000 ns) gives 8e12 / 2e9 =
		// 4000 kbit/s. The floor of 1 ns keeps a zero elapsed time from dividing by zero.
		HistoricalStore.addTpRecord(snapshot.networkType, CellInfoCollector.createCellInfoHolder(context).nrState.getValue(),
				new HistoricalRecord(System.currentTimeMillis() / 1000L, dltp, bytes, -16384, 0));
		// Old records are purged after each add, so the history is trimmed on every test.
		HistoricalStore.purgeOldHistoricals();
	}

	/**
	 * The time the nearest server takes to answer.
	 */
	private static void serverResponseTest() throws Exception
	{
		// Index 2 of the selected servers is used here, while the download uses index 0.
		String server = QtServerSelector.selectServers(testConfig())[2];
		if (server == null)
		{
			return;
		}
		long start = System.nanoTime();
		HttpURLConnection connection = open(server);
		try
		{
			if (connection.getResponseCode() == 200)
			{
				// Integer division truncates: 45,900,000 ns gives 45 ms.
				lastResponseTime = (System.nanoTime() - start) / 1000000L;
				lastResponseServer = server;
				ErrorLogger.logInfoMessage(TAG, "Server response time " + lastResponseTime + " ms: " + server);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * The serving and neighbour cells as SCI rows; on cellular the serving cell's row takes the
	 * signal sample.
	 */
	private static void passiveSample(Context context, QosSnapshot snapshot) throws Exception
	{
		TelephonyManager manager = TelephonyProvider.getInstance().getTelephonyManager();
		List<CellInfo> cellInfos = CellInfoCollector.getAllCellInfo(context, manager);
		// The snapshot's network type code is turned into the enum that the signal and neighbour
		// collectors take.
		DataNetworkType networkType = DataNetworkType.fromCode(snapshot.networkType);
		long now = System.currentTimeMillis();
		// The sample time, 10 s before it, and the snapshot's byte total and active days are
		// passed along; the signal is collected even when no neighbour list follows.
		SignalConfig signal = CellInfoCollector.collectSignal(context, snapshot.status, networkType, manager, cellInfos,
				CellInfoCollector.createCellInfoHolder(context), now - 10000L, snapshot.bytesTotal, snapshot.activeDays);
		List<CellRecord> cells = CellInfoCollector.getNeighbourCells(context, snapshot.bytesTotal, snapshot.activeDays,
				networkType, manager, cellInfos);
		// A null neighbour list writes no rows at all.
		if (cells == null)
		{
			return;
		}
		List<ContentValues> rows = new ArrayList<>();
		// The list position becomes each row's sample index, and the list size is written into
		// every row.
		for (int i = 0; i < cells.size(); i++)
		{
			ConnectionRecord record = toRecord(cells.get(i), i);
			// Only the registered cell on a mobile connection takes the signal values. Each value
			// goes through sampled, so a -16384 sample keeps the cell's own value.
			if (cells.get(i).registered == 1 && CommonUtils.isMobile(snapshot.status))
			{
				record.signalDbm = sampled(signal.signalLevel, record.signalDbm);
				record.level = sampled(signal.dataState, record.level);
				record.quality = sampled(signal.bitErrorRate, record.quality);
				record.channel = sampled(signal.cellBandRank, record.channel);
				record.rsrpLevel = sampled(signal.cellChannel, record.rsrpLevel);
				record.cellRsrq = sampled(signal.cellPci, record.cellRsrq);
				record.cellSinr = sampled(signal.cellTac, record.cellSinr);
				record.cqi = sampled(signal.cellEarfcn, record.cqi);
			}
			rows.add(CellInfoValues.toContentValues(record, cells.size(), now));
		}
		// All rows go to a single insert call, so they are kept or dropped together.
		insert(context, CellInfoValues.TABLE_NAME, rows);
	}

	/**
	 * One cell as an SCI row. ConnectionRecord's constructor checks its second and third values as
	 * a cell identity and an area code (the checks of CellRecord's), and its fields take the
	 * CellRecord values of their ranges: signalDbm dBm, quality ASU, channel timing advance.
	 */
	private static ConnectionRecord toRecord(CellRecord cell, int index)
	{
		// A marker value of -16384 in the preferred field falls back to its alternative. For
		// example, pci -16384 with psc 300 gives scrambling code 300.
		ConnectionRecord record = new ConnectionRecord(cell.technology, cell.cellId, cell.areaCode, cell.mcc, cell.mnc,
				cell.registered);
		record.signalDbm = cell.rssi;
		record.quality = cell.asuLevel;
		record.level = cell.level;
		record.channel = cell.timingAdvance;
		record.bandwidth = cell.bandwidth;
		record.scramblingCode = cell.pci != -16384 ? cell.pci : cell.psc;
		record.rsrpLevel = cell.rsrp != -16384 ? cell.rsrp : cell.ssRsrp;
		record.cellRsrq = cell.rsrq != -16384 ? cell.rsrq : cell.ssRsrq;
		record.cellSinr = cell.rssnr != -16384 ? cell.rssnr : cell.ssSinr;
		record.cqi = cell.cqi;
		record.ecNo = cell.ecNo;
		record.exportState = cell.connectionStatus;
		record.sampleIndex = index;
		return record;
	}

	/**
	 * Prefers the sample unless it is the -16384 marker: sampled(-90, -95) gives -90, and
	 * sampled(-16384, -95) gives -95.
	 */
	private static int sampled(int sample, int value)
	{
		return sample != -16384 ? sample : value;
	}

	/**
	 * Finds the video's link (an MP4 in the page, or for a stream type the DASH manifest), builds
	 * its media source and, when the test's time is up, VideoStopTask ends it and its row is
	 * written: VTable, or VTableABR for a stream. A test without a link writes its row at once,
	 * with the resolver's status.
	 */
	private static void videoTest(final Context context, QosSnapshot snapshot)
	{
		SessionHelper helper = RuntimeState.getHelper();
		// A null or empty URL setting writes no row at all.
		if (helper.videoTestUrl == null || helper.videoTestUrl.length() == 0)
		{
			return;
		}
		TestConfig config = videoConfig(helper.videoTestUrl);
		// The stream flag chooses both the resolver (manifest parser or MP4 resolver) and the
		// table the row goes to.
		final boolean stream = config.isStreamType();
		String key = SdkPrefs.getDeploymentKey(context);
		MediaUrlResolver resolver;
		String link;
		if (stream)
		{
			DashManifestParser parser = new DashManifestParser(config);
			resolver = parser;
			link = parser.fetchManifest(context, helper.mediaResolverUrl, key);
		}
		else
		{
			Mp4UrlResolver mp4 = new Mp4UrlResolver(config);
			resolver = mp4;
			link = mp4.resolveVideoUrl(context, helper.mediaResolverUrl, key);
		}
		// The start time is taken after resolution, so the time spent resolving is not inside the
		// row's span.
		final long start = System.currentTimeMillis();
		final String table = stream ? AbrTableMapper.tableName : VTableMapper.tableName;
		if (link == null)
		{
			ConnReportData data = new ConnReportData(config);
			data.networkType = snapshot.networkType;
			data.status = resolver.status.getCode();
			// A failed resolution gives a zero-length row, with start equal to end, and the
			// resolver's status code.
			data.startMs = data.endMs = start;
			insert(context, table, Collections.singletonList(stream ? AbrTableMapper.toContentValues(data) : VTableMapper.toContentValues(data)));
			return;
		}
		// A manifest found in the page is played from the page.
		MediaSource source = MediaSourceFactory.createHlsSource(context,
				Uri.parse(resolver.isValidUrl(link) ? link : config.url), true);
		// The row's config is rebuilt from the media source's URI, so the row records the URL
		// actually played, whether that is the resolved link or the page URL.
		final ConnReportData data = new ConnReportData(videoConfig(String.valueOf(source.getMediaItem().playbackProperties.uri)));
		data.networkType = snapshot.networkType;
		data.startMs = start;
		// The recorder holds the row data, the table and the stream flag; when stop is called it
		// stamps the end time and writes the row.
		VideoRecorder recorder = new VideoRecorder()
		{
			@Override
			public void stop()
			{
				data.endMs = System.currentTimeMillis();
				// 0: played to its end.
				data.status = 0;
				insert(context, table, Collections.singletonList(stream ? AbrTableMapper.toContentValues(data) : VTableMapper.toContentValues(data)));
			}
		};
		// A fresh VideoSession is handed to VideoStopTask, which runs after the config's timeout.
		EventDispatcher.schedule(new VideoStopTask(new VideoSession(), recorder), config.timeout);
	}

	/**
	 * The video TestConfig from the settings, for the given URL.
	 */
	private static TestConfig videoConfig(String url)
	{
		SessionHelper helper = RuntimeState.getHelper();
		// Only the type, URL, name, user agent, pattern and duration come from the settings, and
		// the time argument is now. Every list is empty and the last two arguments are null.
		return new TestConfig(helper.videoTestType, url, 0, System.currentTimeMillis(), 1, helper.videoTestName,
				new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<Integer>(),
				new ArrayList<Double[]>(), helper.videoUserAgent, helper.videoPattern, 1, new ArrayList<String[]>(),
				helper.videoDuration, null, null);
	}

	/**
	 * The throughput ThroughputTestConfig from the settings.
	 */
	private static ThroughputTestConfig testConfig() throws JSONException
	{
		SessionHelper helper = RuntimeState.getHelper();
		// JSONException raised while building the object propagates to run, which logs it and ends
		// the collection.
		return new ThroughputTestConfig(new JSONObject().put("qtServers", new JSONArray(helper.qtServers)), helper.qtDownloadUrl,
				helper.qtUploadUrl, helper.qtServerUrl, helper.testSizeQuota, helper.testSize, helper.companyCode);
	}

	private static HttpURLConnection open(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The same qtTimeout setting bounds both connecting and each read.
		connection.setConnectTimeout(RuntimeState.getHelper().qtTimeout);
		connection.setReadTimeout(RuntimeState.getHelper().qtTimeout);
		// Caches are disabled so every measurement goes to the network.
		connection.setUseCaches(false);
		return connection;
	}

	/**
	 * Inserts the rows, as a Connection row is inserted: none while an export or archive runs or
	 * the database is blocked.
	 */
	private static void insert(Context context, String table, List<ContentValues> rows)
	{
		SQLiteDatabase database = RuntimeState.getDatabase();
		// Rows refused here are dropped, not queued for later.
		if (database == null || RuntimeState.running || RuntimeState.archiving
				|| DataGuard.isBlocked(context, DatabaseHelper.DATABASE_NAME))
		{
			return;
		}
		for (ContentValues row : rows)
		{
			database.insert(table, null, row);
		}
	}
}

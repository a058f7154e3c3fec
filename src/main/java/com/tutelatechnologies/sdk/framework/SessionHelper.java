/*
 * A bag of public mutable settings with defaults; other code reads and writes the fields directly,
 * with no validation or locking. Field initializers run top to bottom, so the URL defaults below
 * copy environment as it was at construction; setting environment later does not change them.
 */
package com.tutelatechnologies.sdk.framework;

import app.telemetry.RemoteSettings;

/**
 * The SDK's settings, one instance per process (RuntimeState.getHelper()), with plain working
 * defaults. Times are in the units their readers use: seconds for the key check, the config check
 * and the location intervals; milliseconds for the report intervals; DataCollectionTask ticks for
 * the test intervals.
 */
public class SessionHelper
{
	// ---- servers and key check ----

	/**
	 * The server base URL, ending in "/", from RemoteSettings' setting.
	 */
	public String environment = RemoteSettings.serverBase();
	/**
	 * Largest difference, in seconds, allowed between the device clock and the key server's Date.
	 */
	public int timeTolerance = 300;
	/**
	 * Largest difference, in seconds, allowed between the device clock and the config server.
	 */
	public int maxTimeDriftSeconds = 300;

	// ---- timed tests (DataCollectionTask ticks) ----

	public int throughputIntervalMin = 60;
	/**
	 * Each Min/Max pair bounds the ticks between two tests of that kind; the defaults keep min
	 * below max, e.g. 60 to 120 for throughput and 5 to 15 for passive tests.
	 */
	public int throughputIntervalMax = 120;
	public int serverResponseIntervalMin = 30;
	public int serverResponseIntervalMax = 60;
	public int passiveIntervalMin = 5;
	public int passiveIntervalMax = 15;
	/**
	 * Ticks between two video tests.
	 */
	public int videoInterval = 240;

	// ---- throughput and server response tests (ThroughputTestConfig) ----

	/**
	 * The throughput servers, a JSON array of {"server", "downloadThroughput", "uploadThroughput",
	 * "latitude", "longitude"}; the nearest one is used (QtServerSelector).
	 */
	public String qtServers = "[]";
	/**
	 * Download, upload and response-time URLs used when no listed server is chosen.
	 */
	public String qtDownloadUrl = environment + "qt/download";
	/**
	 * Built from environment like qtDownloadUrl, so environment must end in "/" for "qt/upload"
	 * and "qt/ping" to join into a valid path.
	 */
	public String qtUploadUrl = environment + "qt/upload";
	public String qtServerUrl = environment + "qt/ping";
	/**
	 * Bytes the company's throughput tests may cost in 30 days; 0 sets no limit.
	 */
	public long testSizeQuota = 1000000000L;
	/**
	 * With the defaults the company quota of 1000000000 bytes (1 GB) is twice the cellular quota
	 * of 500000000 bytes (500 MB) over the same 30 days.
	 */
	public ThroughputTestSize testSize = ThroughputTestSize.MEDIUM_TEST;
	public String companyCode = "0";
	/**
	 * Bytes the throughput tests may cost on cellular in 30 days (MonthlyQuotaStore).
	 */
	public long monthlyCellQuota = 500000000L;
	/**
	 * Connect and read timeout of the tests, ms.
	 */
	public int qtTimeout = 30000;

	// ---- video test (TestConfig) ----

	/**
	 * Test type 4 plays an MP4 whose link is found in the page at videoTestUrl (a stream type,
	 * TestConfig.isStreamType, a DASH manifest); no test runs while the URL is empty.
	 */
	public int videoTestType = 4;
	public String videoTestUrl = "";
	/**
	 * The video's file name, without ".mp4".
	 */
	public String videoTestName = "";
	/**
	 * User-Agent and link pattern for the page; empty for the defaults.
	 */
	public String videoUserAgent = "";
	public String videoPattern = "";
	/**
	 * How long a video test plays, ms.
	 */
	public int videoDuration = 30000;
	/**
	 * The media resolver's base URL, https, ending in "/".
	 */
	public String mediaResolverUrl = environment;

	// ---- connection-details reports ----

	public boolean wifiReportsEnabled = true;
	public boolean mobileReportsEnabled = true;
	/**
	 * Reports queued a day at most; 0 sets no limit.
	 */
	public int maxReportCount = 100;
	/**
	 * Bytes the app may have moved in a day for a report to go; 0 sets no limit.
	 */
	public long maxDataUsage = 0L;
	/**
	 * Reports, and log uploads, only on Wi-Fi.
	 */
	public boolean wifiOnly = false;
	/**
	 * Report intervals in ms: 900000 is 15 minutes in the foreground and 3600000 one hour in the
	 * background, the same for Wi-Fi and mobile.
	 */
	public long wifiForegroundInterval = 900000L;
	public long wifiBackgroundInterval = 3600000L;
	public long mobileForegroundInterval = 900000L;
	public long mobileBackgroundInterval = 3600000L;
	/**
	 * Whether a stored id may be added to a report (with sendFlag).
	 */
	public Boolean enabledFlag = Boolean.TRUE;
	/**
	 * Unlike the boxed enabledFlag, which may be set to null, sendFlag is a primitive and always
	 * true or false.
	 */
	public boolean sendFlag = true;

	// ---- device, cells and Wi-Fi ----

	public boolean retrieveDeviceId = true;
	public boolean skipCellValidation = false;
	public boolean registeredOnly = false;
	public boolean informationElementsEnabled = true;
	/**
	 * Wi-Fi information elements kept a scan result; 0 keeps all.
	 */
	public int informationElementLimit = 10;
	/**
	 * Bytes kept of the information elements; below 1 sets no limit.
	 */
	public int informationElementBytesLimit = 1000;
	public boolean collectSeries = true;
	/**
	 * Whether the carrier name is kept while on Wi-Fi.
	 */
	public boolean useFallback = true;
	/**
	 * Whether the carrier name is kept while not on Wi-Fi.
	 */
	public boolean useStrict = true;
	/**
	 * Whether Ethernet counts as Wi-Fi where the carrier name is kept.
	 */
	public boolean tag = false;

	// ---- location (seconds) ----

	/**
	 * Decimals kept of a coordinate; below 0 keeps them all.
	 */
	public int precision = 4;
	/**
	 * No default: this stays null until something sets it.
	 */
	public Boolean periodicUpdates;
	public boolean backgroundCollectionEnabled = true;
	/**
	 * In seconds: 900 is 15 minutes while active, 10 passive, 1800 (30 minutes) in the background.
	 */
	public long activeLocationInterval = 900L;
	public long passiveLocationInterval = 10L;
	public long backgroundLocationInterval = 1800L;
	/**
	 * Metres.
	 */
	public long locationMinDisplacement = 20L;
	/**
	 * A Play Services priority code (102: balanced power and accuracy).
	 */
	public int locationPriority = 102;
	public boolean useFastLocationInterval = false;
	public int backgroundMinLocationInterval = 0;
	public int foregroundMinLocationInterval = 0;

	// ---- throughput history ----

	/**
	 * Rounding buckets of the history; 0 leaves a value as it is.
	 */
	public long dltpBucket = 0L;
	public long bytesBucket = 0L;
	public long timeBucket = 0L;
	public int maxRecords = 30;
	public int retentionDays = 30;
}

/*
 * Keeps the daily budget in static state guarded by the class lock. isActive has to run before the
 * counts mean anything, because it starts each new 24-hour period and refreshes usedData from this
 * uid's TrafficStats totals. A period is measured from the first call at or after its start, not
 * from midnight. countReport and getUsedCount touch only the report count, and getConnectionType
 * reads the active network independently of the period.
 */
package app.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Process;

/**
 * Daily budget of the connection-details reports: how many were queued and how many bytes the app
 * has moved since the day began, and the current connection type. CellInfoCollector queues a
 * report only while the budget is active and SessionHelper's limits are not exceeded.
 */
public final class DataQuota
{
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	public static final long PERIOD_MS = 24L * 60L * 60L * 1000L;

	/**
	 * Bytes received and sent by the app since the period began; isActive brings it up to date.
	 */
	public static long usedData = 0L;
	private static long usedCount = 0L;
	private static long periodStart = -32768L;
	private static long periodStartBytes = -32768L;

	/**
	 * Active while the SDK runs. A period older than a day is restarted with zero counts, and
	 * usedData is brought up to date (it stays 0 where the traffic counters are unsupported).
	 */
	public static synchronized boolean isActive()
	{
		if (!RuntimeState.initialized || RuntimeState.context == null)
		{
			return false;
		}
		long now = System.currentTimeMillis();
		long bytes = appBytes();
		// A clock set backwards (now < periodStart) also starts a new period, so the elapsed time
		// is never negative.
		if (periodStart == -32768L || now - periodStart >= PERIOD_MS || now < periodStart)
		{
			periodStart = now;
			// The byte total at the start of the period is the baseline; usedData is later
			// measured as the difference from it.
			periodStartBytes = bytes;
			usedCount = 0L;
			usedData = 0L;
		}
		else if (bytes >= 0 && periodStartBytes >= 0)
		{
			// Example: 5,000,000 bytes at the start and 5,300,000 now give usedData = 300,000. If
			// either total is -1, usedData keeps its last value.
			usedData = bytes - periodStartBytes;
		}
		return true;
	}

	/**
	 * Reports queued in the current period.
	 */
	public static synchronized long getUsedCount()
	{
		return usedCount;
	}

	/**
	 * Counts one queued report against the period.
	 */
	public static synchronized void countReport()
	{
		usedCount++;
	}

	/**
	 * The ConnectivityManager type of the active network (1 = Wi-Fi), -1 without one.
	 */
	public static int getConnectionType()
	{
		Context context = RuntimeState.context;
		if (context == null)
		{
			return -1;
		}
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected() ? info.getType() : -1;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static long appBytes()
	{
		int uid = Process.myUid();
		long rx = TrafficStats.getUidRxBytes(uid);
		long tx = TrafficStats.getUidTxBytes(uid);
		if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED)
		{
			// -1 marks counters the device does not support.
			return -1L;
		}
		return rx + tx;
	}
}

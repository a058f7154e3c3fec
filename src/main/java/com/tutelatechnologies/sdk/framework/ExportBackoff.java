/*
 * Keeps a failure count and the last failure time in preferences and compares them with the last
 * successful export time. The result decides whether a background export may start now.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.PrefStore;
import app.telemetry.RuntimeState;

/**
 * The export back-off: after failed background exports, the next one waits 15 minutes, doubled
 * for each further failure up to a day. A successful export (Last_Export_Time after the last
 * failure) ends the back-off.
 */
public final class ExportBackoff
{
	private static final String FAILURE_COUNT = "tut:EXPORT_FAILURE_COUNT";
	private static final String FAILURE_TIME = "tut:EXPORT_FAILURE_TIME";
	private static final long FIRST_DELAY_MS = 15L * 60L * 1000L;
	private static final long MAX_DELAY_MS = 24L * 60L * 60L * 1000L;

	/**
	 * Whether the exports are backing off: a failure is recorded after the last successful export.
	 */
	public static boolean isBackingOff()
	{
		Context context = RuntimeState.context;
		return PrefStore.getIntPref(context, FAILURE_COUNT) > 0
				&& PrefStore.getLongPref(context, FAILURE_TIME) > CommonUtils.toUtcMillis(PrefStore.getLastExportTime(context));
	}

	/**
	 * With a time (UTC ms), checks an export about to start: -32768 cancels it while the back-off
	 * delay since the last failure has not passed, else the failures so far are returned. With 0,
	 * records a failure now and returns the new count.
	 */
	public static int checkOrRecordFailure(long now)
	{
		Context context = RuntimeState.context;
		// getFailureCount gives 0 once an export has succeeded, so a failure after a success
		// restarts the count at 1 instead of resuming the old one.
		int failures = getFailureCount();
		if (now == 0L)
		{
			failures++;
			PrefStore.setIntPref(context, FAILURE_COUNT, failures);
			PrefStore.setLongPref(context, FAILURE_TIME, CommonUtils.toUtcMillis(System.currentTimeMillis()));
			return failures;
		}
		// now and the stored failure time are both UTC ms. With two failures and 20 minutes since
		// the last one, this returns -32768, because the delay is 30 minutes.
		if (failures > 0 && now - PrefStore.getLongPref(context, FAILURE_TIME) < delay(failures))
		{
			return -32768;
		}
		return failures;
	}

	/**
	 * The failures since the last successful export; 0 when not backing off.
	 */
	public static int getFailureCount()
	{
		return isBackingOff() ? PrefStore.getIntPref(RuntimeState.context, FAILURE_COUNT) : 0;
	}

	private static long delay(int failures)
	{
		// One, two and three failures give 15, 30 and 60 minutes; eight would give 32 hours and
		// are capped at 24. Capping the shift at 10 keeps the long from overflowing.
		return Math.min(MAX_DELAY_MS, FIRST_DELAY_MS << Math.min(failures - 1, 10));
	}
}

/*
 * Drives the telephony provider from a single enabled flag. Its listening state, the last
 * serving-cell key and a pending snapshot are kept in static fields guarded by the class lock.
 * Calls pair up: update builds and parks a snapshot, then onUpdateFinished delivers it to
 * ConnectivityReceiver only if the caller reports a change.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.AppLogger;
import app.telemetry.CellInfoCollector;
import app.telemetry.ConnectivityReceiver;
import app.telemetry.NamedExporter;
import app.telemetry.QosSnapshot;
import app.telemetry.SdkPrefs;
import app.telemetry.TelephonyProvider;

/**
 * Keeps the cell layer in step with its switch: while enabled it listens to the telephony
 * callbacks and reads the serving cell, keyed by connection type, operator, area, cell id and
 * network type; while disabled it stops listening. A changed serving cell goes to the connection
 * chain.
 */
public final class CellStateUpdater
{
	private static final String TAG = "TUCellStateUpdater";

	/**
	 * Mirrors whether startListening was called, so repeated updates neither start nor stop the
	 * provider twice.
	 */
	private static boolean listening = false;
	private static String stateKey = null;
	private static QosSnapshot pending = null;
	private static Context pendingContext = null;

	/**
	 * The key of the serving cell last read, null when none was read or the layer is disabled.
	 */
	public static synchronized String getStateKey()
	{
		return stateKey;
	}

	/**
	 * Enabled: starts listening if needed, re-reads the SIMs when refresh is set, and reads the
	 * serving cell. Disabled: stops listening and forgets the cell.
	 */
	public static synchronized void update(Context context, boolean enabled, boolean refresh)
	{
		// Cleared first so that a snapshot from an earlier update is never delivered after a later
		// update that returned early.
		pending = null;
		pendingContext = null;
		TelephonyProvider provider = TelephonyProvider.getInstance();
		if (!enabled)
		{
			if (listening)
			{
				provider.stopListening();
				listening = false;
			}
			stateKey = null;
			return;
		}
		if (context == null)
		{
			// With no context, the earlier stateKey is kept and listening is left unchanged.
			return;
		}
		if (!listening)
		{
			provider.startListening();
			listening = true;
		}
		if (refresh)
		{
			try
			{
				SdkPrefs.getFrameworkInstance(context).refresh(provider.getTelephonyManager());
			}
			catch (NamedExporter e)
			{
				AppLogger.log(LogLevel.WARNING.code, TAG, "SIM refresh skipped: " + e.getMessage(), e);
			}
		}
		CellInfoData type = CellInfoCollector.getConnectionType(context);
		if (CommonUtils.isExcluded(type))
		{
			stateKey = null;
			return;
		}
		QosSnapshot snapshot = ConnectivityReceiver.buildRecord(context, System.currentTimeMillis(), type);
		// Six values joined by '|', the type first; e.g. type MOBILE gives a key starting
		// "MOBILE|", followed by the snapshot fields in this order.
		stateKey = type + "|" + snapshot.source + "|" + snapshot.reason + "|" + snapshot.activeDays + "|"
				+ snapshot.bytesTotal + "|" + snapshot.networkType;
		pending = snapshot;
		pendingContext = context;
	}

	/**
	 * After an update: a changed serving cell is handed to ConnectivityReceiver, which stores,
	 * broadcasts and reports it.
	 */
	public static synchronized void onUpdateFinished(boolean updated)
	{
		if (updated && pending != null)
		{
			ConnectivityReceiver.updateConnectionState(pendingContext, pending);
		}
		// Always cleared, so each snapshot is delivered at most once.
		pending = null;
		pendingContext = null;
	}
}

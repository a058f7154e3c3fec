/*
 * Called on a radio-state change to snapshot the current connection: it reads the context and
 * connection type from RuntimeState, drops types CommonUtils.shouldRecord rejects, logs the
 * change, then builds a QosSnapshot and passes it to ConnectivityReceiver, which decides whether
 * to store it.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.RadioStateSnapshot;

import app.telemetry.AppLogger;
import app.telemetry.ConnectivityReceiver;
import app.telemetry.QosSnapshot;
import app.telemetry.RuntimeState;

/**
 * Records radio-state changes (service state, NR state, display-info override) of the current
 * cellular connection through the connection chain.
 */
public final class QosRecorder
{
	private static final String TAG = "TUQosRecorder";

	/**
	 * Builds a new record for the current connection type and hands it to
	 * ConnectivityReceiver.updateConnectionState, which stores, broadcasts and reports it when it
	 * differs from the stored connection. Nothing is recorded without a context, a cache or a
	 * cellular connection type.
	 *
	 * @param cache          the radio state the callback saw
	 * @param fromDisplayInfo true for a display-info change, false for a service-state change
	 * @param connectionId   the id of the current connection record (RuntimeState.state)
	 */
	public static void record(RadioStateSnapshot cache, boolean fromDisplayInfo, int connectionId)
	{
		// Both values are read once into locals, so the type that passes the check is the same
		// type passed to buildRecord even if RuntimeState changes meanwhile.
		Context context = RuntimeState.context;
		CellInfoData type = RuntimeState.connectionType;
		if (context == null || cache == null || !CommonUtils.shouldRecord(type))
		{
			return;
		}
		AppLogger.log(LogLevel.DEBUG.code, TAG, (fromDisplayInfo ? "Display info" : "Service state")
				+ " change on connection " + connectionId + ": " + cache, null);
		// The snapshot is stamped with the current wall-clock time and built from the type read
		// above, not from cache; cache and connectionId only appear in the log line.
		QosSnapshot snapshot = ConnectivityReceiver.buildRecord(context, System.currentTimeMillis(), type);
		ConnectivityReceiver.updateConnectionState(context, snapshot);
	}
}

/*
 * Queues one export on the shared executor and returns without waiting for it.
 */
package com.tutelatechnologies.sdk.framework;

import app.telemetry.ExportRunnable;
import app.telemetry.RuntimeState;

/**
 * Schedules a database export on the SDK's executor.
 */
public final class ExportScheduler
{
	/**
	 * Runs an ExportRunnable on RuntimeState.getExecutor(). The export is never forced: the usual
	 * export checks decide whether it runs.
	 *
	 * @param fromUser whether a user asked for the export (false for the SDK's own exports)
	 * @param checkConnectivity whether the export first checks the connection
	 */
	public static void schedule(boolean fromUser, boolean checkConnectivity)
	{
		// The arguments go to ExportRunnable as checkConnectivity, fromUser, then false, the
		// reverse of this method's own order.
		RuntimeState.getExecutor().execute(new ExportRunnable(checkConnectivity, fromUser, false));
	}
}

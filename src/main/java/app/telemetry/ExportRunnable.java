/*
 * Runs one export pass: after the deployment-key expiry check and q0_2.mayExport, it marks
 * RuntimeState.running, pauses collections, updates backoff state and calls DbExporter.export. It
 * then clears the database if asked, resumes collections and updates preference flags for success
 * or failure. RuntimeState.running is cleared on every exit taken after it is set. Most exits
 * report through broadcastExportResult, but the null-database return and the exception handler
 * send nothing.
 */
package app.telemetry;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;


import com.tutelatechnologies.sdk.framework.ExportArchive;
import com.tutelatechnologies.sdk.framework.ExportBackoff;
import com.tutelatechnologies.sdk.framework.CollectionTrigger;
import com.tutelatechnologies.sdk.framework.q0_2;
import com.tutelatechnologies.sdk.framework.ExportState;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.ExportGate;

/**
 * Task which performs the data export
 */
public class ExportRunnable implements Runnable
{
	/**
	 * checkConnectivity and forceRun are only passed to q0_2.mayExport.
	 */
	public boolean checkConnectivity;
	/**
	 * fromUser decides whether the start event is recorded and whether a failure touches backoff
	 * and retry state, and it is echoed in every broadcast.
	 */
	public boolean fromUser;
	public boolean forceRun;

	public ExportRunnable(boolean checkConnectivity, boolean fromUser, boolean forceRun)
	{
		this.checkConnectivity = checkConnectivity;
		this.fromUser = fromUser;
		this.forceRun = forceRun;
	}

	/**
	 * Static, so early exits can report before any export state exists; the three booleans travel
	 * as intent extras under fixed keys.
	 */
	public static void broadcastExportResult(boolean result, boolean fromUser, boolean fileReset)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("tusdk_6");
		broadcastIntent.putExtra("tusdk_3", result);
		broadcastIntent.putExtra("tusdk_4", fromUser);
		broadcastIntent.putExtra("tusdk_5", fileReset);
		LocalBroadcaster.getInstance(RuntimeState.context).sendBroadcast(broadcastIntent);
	}

	@Override
	public void run()
	{
		boolean exportSuccess = false;
		// Always overwritten from the export bundle before it is read; a bundle without that key
		// yields false, not this initial true.
		boolean connectionIssue = true;
		boolean resetRequested = false;
		SQLiteDatabase database;
		long exportPauseTime;

		try
		{
			// Checked before q0_2.mayExport, so an expired key returns before RuntimeState.running
			// or collection state is touched.
			if (DeploymentKeyRegistration.checkExpired(RuntimeState.context))
			{
				broadcastExportResult(false, fromUser, false);
				
				return;
			}
			
			if (q0_2.mayExport(checkConnectivity, fromUser, forceRun))
			{
				RuntimeState.running = true;

				q0_2.pauseCollections();

				ExportState.started.set(true);


				// When an archive is already waiting, the backoff check, the start event, the
				// pause time and the database close are all skipped, and the flag is handed to
				// DbExporter.export.
				boolean exportDisabled = DatabaseHelper.isArchiveWaiting(ExportArchive.fileName);

				long startTime = System.currentTimeMillis(); 
				long startTimeUTC = CommonUtils.toUtcMillis(startTime);

				if (!exportDisabled)
				{
					int failedAttemptCount = 0;

					if (ExportBackoff.isBackingOff())
					{
						// The -32768 sentinel cancels the run; any other value is the failure
						// count passed to q0_2.recordEvent.
						failedAttemptCount = ExportBackoff.checkOrRecordFailure(startTimeUTC);
						
						// -32768 cancels this export
						if (failedAttemptCount == -32768)
						{
							RuntimeState.running = false;
							broadcastExportResult(false, fromUser, false);
							
							return;
						}
					}
					else failedAttemptCount = ExportBackoff.getFailureCount();

					if (!fromUser && TelemetryFlags.cellEnabled)
					{
						q0_2.recordEvent(startTime, true, CollectionTrigger.ExportStart, failedAttemptCount, null);
					}
					
					exportPauseTime = CommonUtils.toUtcMillis(System.currentTimeMillis());
					
					DatabaseHelper.setExportPauseTime(exportPauseTime);
					
					// O_MR1 is API 27, so the shared database is closed only on API 28 and above;
					// the handle is fetched again from RuntimeState after the export.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
					{
						ErrorLogger.logDebugMessage("TNAT_SDK_ExportHelper", "CLOSING DB FOR EXPORT AT: " + System.currentTimeMillis());
						RuntimeState.getDatabase().close();
					}
				}

				// The flag is reset to false only after the export and any clear return normally;
				// an exception in between leaves it true, because the catch block does not reset
				// it.
				PrefStore.setBooleanPref(RuntimeState.context, "tut:DB_CLEANUP_PENDING_PREFERENCE", true);
				
				long lastExportTimeUTC = PrefStore.getLastExportTime(RuntimeState.context);
				
				lastExportTimeUTC = CommonUtils.toUtcMillis(lastExportTimeUTC);
				
				Bundle exportResult = DbExporter.export(RuntimeState.context, "TNData", RuntimeState.tag, exportDisabled, lastExportTimeUTC);

				// Each missing key reads as false, so an empty bundle counts as a failed export
				// with no connectivity issue and no reset.
				exportSuccess = exportResult.getBoolean("Export_Result_Flag", false);
				connectionIssue = exportResult.getBoolean("CONNECTIVITY_ISSUE_Flag", false);
				resetRequested = exportResult.getBoolean("DB_CLEAR_REQUEST_Flag", false);
				database = RuntimeState.getDatabase();

				// The handle is read again after ExportGate.clearDatabase so the null check below sees the current
				// database.
				if (resetRequested && database != null)
				{
					ExportGate.clearDatabase(database, true);
					database = RuntimeState.getDatabase();
				}

				PrefStore.setBooleanPref(RuntimeState.context, "tut:DB_CLEANUP_PENDING_PREFERENCE", false);

				// Export is complete
				RuntimeState.running = false;
				exportPauseTime = System.currentTimeMillis();
				
				long exportResumeTime = CommonUtils.toUtcMillis(exportPauseTime);

				// A null handle ends the run before q0_2.resumeCollections, the preference updates
				// and the broadcast.
				if (database == null)
				{
					return;
				}

				q0_2.resumeCollections(exportResumeTime);

				if (exportSuccess)
				{
					// Stores local milliseconds, not the CommonUtils.toUtcMillis value passed to q0_2.resumeCollections.
					PrefStore.setLongPref(RuntimeState.context, "Last_Export_Time", exportPauseTime);
					
					ExportGate.flagged = false;
					
					// Only the first success after a recorded failure clears LAST_EXPORT_FAILED
					// and calls q0_2.setExportRetry.
					if(PrefStore.wasLastExportFailed(RuntimeState.context))
					{
						PrefStore.setBooleanPref(RuntimeState.context, "LAST_EXPORT_FAILED", false);
						PrefStore.setBooleanPref(RuntimeState.context, "FIRST_SUCCESS_EXPORT_AFTER_FAIL", true);
						q0_2.setExportRetry(true, false);
					}
					else
					{
						PrefStore.setBooleanPref(RuntimeState.context, "FIRST_SUCCESS_EXPORT_AFTER_FAIL", false);
					}
				}
				else
				{
					// Failure bookkeeping runs only for automatic runs with
					// TelemetryFlags.cellEnabled; a failed user-started run is only logged.
					if (TelemetryFlags.cellEnabled && !fromUser)
					{
						if (!exportDisabled)
						{							
							// Skipped when an archive was waiting, in line with the skipped
							// backoff check at the start.
							ExportBackoff.checkOrRecordFailure(0L);
						}
						
						if (connectionIssue)
						{
							q0_2.setExportRetry(true, false);
							PrefStore.setBooleanPref(RuntimeState.context, "LAST_EXPORT_FAILED", true);
						}
					}
					
					ErrorLogger.logInfoMessage("TNAT_SDK_ExportHelper", "Export failed! Conn issue: " + connectionIssue);
				}
				
				// If resetRequested is true here, ExportGate.clearDatabase ran, because a null
				// handle at that point returns early.
				broadcastExportResult(exportSuccess, fromUser, resetRequested);
			}
			else
			{
				broadcastExportResult(false, fromUser, false);
			}
		}
		catch (Exception e)
		{
			// No broadcast is sent, and collections stay as they were when the exception struck.
			ErrorLogger.logWarningWithCause("TNAT_SDK_ExportHelper", "Exception in ExportRunnable.", e);
			RuntimeState.running = false;
		}
	}
}

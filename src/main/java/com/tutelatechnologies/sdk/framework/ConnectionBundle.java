/*
 * Turns a connection snapshot into the column values of a Connection row and inserts it, reporting
 * the outcome in a Bundle. build gets the open database from RuntimeState, calls toContentValues
 * and inserts the row with insertOrThrow. Every failure, from a bad column to a null snapshot,
 * lands in one catch that logs it and leaves the id at -1.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.telemetry.ErrorLogger;
import app.telemetry.QosSnapshot;
import app.telemetry.RuntimeState;
import app.telemetry.TableNames;

/**
 * Stores a connection snapshot as a row of the Connection table.
 */
public final class ConnectionBundle
{
	/**
	 * Inserts the snapshot's values as a new Connection row.
	 *
	 * @return a Bundle with "CONN_ID", the new row's id (-1 when the insert failed), and
	 *         "Success", whether it was inserted
	 */
	public static Bundle build(QosSnapshot snapshot)
	{
		// Starts at -1, so a missing database yields CONN_ID -1 and Success false without any
		// warning being logged.
		long id = -1L;
		try
		{
			SQLiteDatabase database = RuntimeState.getDatabase();
			if (database != null)
			{
				// toContentValues runs only when a database exists, so a null snapshot throws here
				// and is caught like a failed insert.
				id = database.insertOrThrow(TableNames.connections, null, toContentValues(snapshot));
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logWarningWithCause("TNAT_DB_ConnInsert", "Connection row not inserted.", e);
			id = -1L;
		}
		Bundle bundle = new Bundle();
		// The row id is narrowed to int for the Bundle; -1 stays -1.
		bundle.putInt("CONN_ID", (int) id);
		// Success is derived only from the id: id 7 gives true, -1 gives false.
		bundle.putBoolean("Success", id != -1L);
		return bundle;
	}

	/**
	 * The snapshot's values under the Connection table's column names.
	 */
	public static ContentValues toContentValues(QosSnapshot snapshot)
	{
		ContentValues values = new ContentValues();
		// A null status is stored as CellInfoData.UNKNOWN's value rather than SQL NULL; every
		// other field is copied as it stands.
		values.put("status", snapshot.status == null ? CellInfoData.UNKNOWN.getValue() : snapshot.status.getValue());
		// The keys must match the Connection table's column names. An unknown key makes
		// insertOrThrow in build throw, and the row is then not stored.
		values.put("networkType", snapshot.networkType);
		values.put("carrierId", snapshot.carrierId);
		values.put("timeStamp", snapshot.timeStamp);
		values.put("bytesTotal", snapshot.bytesTotal);
		values.put("activeDays", snapshot.activeDays);
		values.put("label", snapshot.label);
		values.put("detail", snapshot.detail);
		values.put("startTime", snapshot.startTime);
		values.put("endTime", snapshot.endTime);
		values.put("source", snapshot.source);
		values.put("reason", snapshot.reason);
		values.put("signalLevel", snapshot.signalLevel);
		values.put("signalQuality", snapshot.signalQuality);
		values.put("dataRate", snapshot.dataRate);
		values.put("errorCode", snapshot.errorCode);
		values.put("retryCount", snapshot.retryCount);
		values.put("attemptCount", snapshot.attemptCount);
		values.put("sampleCount", snapshot.sampleCount);
		values.put("failureCount", snapshot.failureCount);
		values.put("host", snapshot.host);
		values.put("address", snapshot.address);
		values.put("performanceResult", snapshot.performanceResult);
		values.put("transferResult", snapshot.transferResult);
		values.put("tpResult", snapshot.tpResult);
		values.put("tpHistoryJson", snapshot.tpHistoryJson);
		values.put("bytesHistoryJson", snapshot.bytesHistoryJson);
		values.put("throughputResult", snapshot.throughputResult);
		values.put("latencyHistoryJson", snapshot.latencyHistoryJson);
		values.put("serverAddress", snapshot.serverAddress);
		values.put("eventHistoryJson", snapshot.eventHistoryJson);
		values.put("pingResult", snapshot.pingResult);
		values.put("pingHistoryJson", snapshot.pingHistoryJson);
		values.put("jitterResult", snapshot.jitterResult);
		values.put("lossResult", snapshot.lossResult);
		values.put("dnsResult", snapshot.dnsResult);
		values.put("summaryText", snapshot.summaryText);
		values.put("finalResult", snapshot.finalResult);
		return values;
	}
}

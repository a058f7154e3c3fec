/*
 * Holds the flag saying an export is wanted, and deletes the rows of every schema table in one
 * transaction.
 */
package com.tutelatechnologies.sdk.framework;

import android.database.sqlite.SQLiteDatabase;

import app.telemetry.DatabaseHelper;

import app.telemetry.ErrorLogger;

/**
 * The export's hold on the database: whether an export is wanted, and the clearing of the
 * exported rows.
 */
public final class ExportGate
{
	/**
	 * True from an OnExport event until an export succeeds.
	 */
	public static volatile boolean flagged = false;

	/**
	 * Deletes every row of the tables of DatabaseHelper's schema, in one transaction; the row ids of
	 * Connection then start again at 1.
	 *
	 * @param vacuum true to give the freed space back to the file system (VACUUM) afterwards
	 * @return whether the rows were deleted
	 */
	public static boolean clearDatabase(SQLiteDatabase database, boolean vacuum)
	{
		if (database == null || !database.isOpen())
		{
			return false;
		}
		try
		{
			database.beginTransaction();
			try
			{
				for (String table : DatabaseHelper.TABLES)
				{
					database.delete(table, null, null);
				}
				// Without this call endTransaction rolls back, so a failed delete leaves every
				// table as it was.
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
			if (vacuum)
			{
				// Runs after the transaction has ended, since SQLite refuses VACUUM inside one. A
				// VACUUM failure returns false even though the rows are gone.
				database.execSQL("VACUUM");
			}
			return true;
		}
		catch (Exception e)
		{
			ErrorLogger.logWarningWithCause("TNAT_DB_Clear", "Could not clear the database.", e);
			return false;
		}
	}
}

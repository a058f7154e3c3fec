/*
 * Decides whether database writes must wait, and computes a table's next row id. The first comes
 * from a stored preference and the database file, the second from a SQL query.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import app.telemetry.PrefStore;

/**
 * Guards the writes to the database: none while it awaits repair, and the row id a table's next
 * row takes.
 */
public final class DataGuard
{
	/**
	 * Whether writes to the named database must wait: its last error is not repaired yet
	 * (tut:DB_FAILURE_PREFERENCE, which DbRecovery sets and clears), or its file cannot be
	 * written.
	 */
	public static boolean isBlocked(Context context, String databaseName)
	{
		if (context == null)
		{
			return true;
		}
		if (PrefStore.getBooleanPref(context, "tut:DB_FAILURE_PREFERENCE"))
		{
			return true;
		}
		File file = context.getDatabasePath(databaseName);
		// A file that does not exist yet does not block, since it can still be created.
		return file.exists() && !file.canWrite();
	}

	/**
	 * The row id the table's next row takes: one more than its largest, 1 for an empty table, 0
	 * when the table cannot be read.
	 */
	public static int nextRowId(SQLiteDatabase database, String table)
	{
		try
		{
			// Double quotes in the table name are doubled so it stays one quoted identifier.
			// IFNULL turns an empty table's NULL maximum into 0; a largest rowid of 41 gives 42.
			return (int) DatabaseUtils.longForQuery(database,
					"SELECT IFNULL(MAX(rowid), 0) + 1 FROM \"" + table.replace("\"", "\"\"") + "\"", null);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}

/*
 * Reads the row count of every schema table and returns their sum, with -1 standing for any
 * failure.
 */
package com.tutelatechnologies.sdk.framework;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.telemetry.DatabaseHelper;

/**
 * A quick health check of the TNData database: every table of its schema can be read.
 */
public final class DbStatus
{
	/**
	 * @return the number of rows in all the tables of DatabaseHelper's schema, or -1 when the database
	 *         is not open or a table cannot be read
	 */
	public static int check(SQLiteDatabase database)
	{
		if (database == null || !database.isOpen())
		{
			return -1;
		}
		try
		{
			long rows = 0L;
			for (String table : DatabaseHelper.TABLES)
			{
				rows += DatabaseUtils.queryNumEntries(database, table);
			}
			// The sum is kept as a long and capped at Integer.MAX_VALUE, so a large total cannot
			// wrap to a negative that would read as failure.
			return (int) Math.min(rows, Integer.MAX_VALUE);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}

/*
 * Keeps a list of open database handles under the class lock; reset closes them all at once.
 */
package com.tutelatechnologies.sdk.framework;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The database handles the SDK has opened (DatabaseHelper.open), so that a repair can close them all.
 */
public final class DbConnections
{
	private static final List<SQLiteDatabase> handles = new ArrayList<>();

	/**
	 * Keeps the handle until the next reset; handles closed meanwhile are forgotten.
	 */
	public static synchronized void add(SQLiteDatabase database)
	{
		// Walks backwards so that removing an entry does not shift the ones not yet checked; a
		// null database still triggers the pruning.
		for (int i = handles.size() - 1; i >= 0; i--)
		{
			if (!handles.get(i).isOpen())
			{
				handles.remove(i);
			}
		}
		if (database != null)
		{
			handles.add(database);
		}
	}

	/**
	 * Closes every kept handle that is still open, ignoring errors, and forgets them.
	 */
	public static synchronized void reset()
	{
		for (SQLiteDatabase database : handles)
		{
			try
			{
				// A handle added twice appears twice; this check skips closing it a second time.
				if (database.isOpen())
				{
					database.close();
				}
			}
			catch (Exception ignored)
			{
			}
		}
		handles.clear();
	}
}

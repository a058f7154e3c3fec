package app.telemetry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tutelatechnologies.sdk.framework.DbConnections;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's helper for its SQLite database "TNData": opens or creates it with its tables, checks
 * and rebuilds the schema, tells whether an archive waits for upload, and notes the export and
 * connection times.
 */
public final class DatabaseHelper
{
	/**
	 * The database's name; the export names its archives after it.
	 */
	public static final String DATABASE_NAME = "TNData";

	/**
	 * The tables of the database, in the order of CREATE_TABLES.
	 */
	public static final String[] TABLES = {TableNames.connections, CellInfoValues.TABLE_NAME, VTableMapper.tableName,
			AbrTableMapper.tableName, TableNames.events};

	/**
	 * The one schema: a Connection row holds a QosSnapshot's values (ConnectionBundle), an SCI row
	 * the columns of CellInfoValues, VTable and VTableABR rows those of VTableMapper and
	 * AbrTableMapper, an Event row one event of EventManager.
	 */
	public static final String[] CREATE_TABLES = {
			"CREATE TABLE IF NOT EXISTS " + TableNames.connections + " (id INTEGER PRIMARY KEY, status INTEGER,"
					+ " networkType INTEGER, carrierId TEXT, timeStamp INTEGER, bytesTotal INTEGER, activeDays INTEGER,"
					+ " label TEXT, detail TEXT, startTime INTEGER, endTime INTEGER, source TEXT, reason TEXT,"
					+ " signalLevel INTEGER, signalQuality INTEGER, dataRate INTEGER, errorCode INTEGER,"
					+ " retryCount INTEGER, attemptCount INTEGER, sampleCount INTEGER, failureCount INTEGER, host TEXT,"
					+ " address TEXT, performanceResult INTEGER, transferResult INTEGER, tpResult INTEGER,"
					+ " tpHistoryJson TEXT, bytesHistoryJson TEXT, throughputResult INTEGER, latencyHistoryJson TEXT,"
					+ " serverAddress TEXT, eventHistoryJson TEXT, pingResult INTEGER, pingHistoryJson TEXT,"
					+ " jitterResult INTEGER, lossResult INTEGER, dnsResult INTEGER, summaryText TEXT,"
					+ " finalResult INTEGER)",
			"CREATE TABLE IF NOT EXISTS " + CellInfoValues.TABLE_NAME + " (CV0 INTEGER, CV1 INTEGER, CV2 INTEGER,"
					+ " CV3 INTEGER, CV4 INTEGER, CV5 TEXT, CV6 TEXT, CV7 INTEGER, CV8 INTEGER, CV9 INTEGER,"
					+ " CV10 INTEGER, CV11 INTEGER, CV12 INTEGER, CV13 INTEGER, CV14 INTEGER, CV15 INTEGER,"
					+ " CV16 INTEGER, CV17 INTEGER, CV18 INTEGER, CV19 INTEGER, CV20 INTEGER, CV21 INTEGER,"
					+ " CV22 INTEGER, CV23 INTEGER, CV24 INTEGER, CV25 INTEGER, CV26 INTEGER, CV27 INTEGER,"
					+ " CV28 INTEGER, CV29 INTEGER, CV30 INTEGER, CV31 INTEGER, CV32 TEXT, CV33 TEXT, CV34 INTEGER,"
					+ " CV35 INTEGER, CV36 INTEGER, CV37 TEXT, CV38 INTEGER, CV39 INTEGER, CV40 TEXT, CV41 INTEGER)",
			"CREATE TABLE IF NOT EXISTS " + VTableMapper.tableName + " (QoSIDStart INTEGER, QoSIDEnd INTEGER,"
					+ " TV0 INTEGER, TV1 INTEGER, TV2 INTEGER, TV3 INTEGER, TV4 INTEGER, TV5 INTEGER, TV6 INTEGER,"
					+ " TV7 INTEGER, TV8 INTEGER, TV9 INTEGER, TV10 INTEGER, TV11 TEXT, TV12 REAL, TV13 TEXT,"
					+ " TV14 TEXT, TV15 TEXT, TV16 INTEGER, TV17 INTEGER, TV18 INTEGER, TV19 INTEGER, TV20 INTEGER,"
					+ " TV21 INTEGER, TV22 INTEGER, TV23 INTEGER)",
			"CREATE TABLE IF NOT EXISTS " + AbrTableMapper.tableName + " (TVA0 INTEGER, TVA1 INTEGER, TVA2 INTEGER,"
					+ " TVA3 INTEGER, TVA4 TEXT, TVA5 INTEGER, TVA6 REAL, TVA7 INTEGER, TVA8 INTEGER, TVA9 INTEGER,"
					+ " TVA10 INTEGER, TVA11 INTEGER, TVA12 INTEGER, TVA13 TEXT, TVA14 TEXT, TVA15 TEXT,"
					+ " TVA16 INTEGER, TVA17 INTEGER, TVA18 INTEGER, TVA19 TEXT, TVA20 INTEGER, TVA21 INTEGER,"
					+ " TVA22 INTEGER, TVA23 INTEGER, TVA24 INTEGER, TVA25 INTEGER, TVA26 INTEGER, TVA27 TEXT)",
			"CREATE TABLE IF NOT EXISTS " + TableNames.events + " (id INTEGER PRIMARY KEY, time INTEGER, type TEXT,"
					+ " connectionId INTEGER, extra TEXT)"};

	private static final String TAG = "TNAT_DB_Helper";
	/**
	 * The PrefStore keys under which the two times are stored as long values.
	 */
	private static final String EXPORT_PAUSE_TIME = "tut:DB_EXPORT_PAUSE_TIME";
	private static final String CONNECTION_TIME = "tut:DB_LAST_CONNECTION_TIME";

	/**
	 * Opens the database, creating it and any missing table, into RuntimeState.database; an open
	 * handle there is kept. Needs RuntimeState.context.
	 *
	 * @param reportErrors true to log a failure through ErrorLogger, which hands a database error
	 *                     on to DbRecovery; false (DbRecovery's own calls) logs it at debug level
	 * @return whether RuntimeState.database now holds an open database with its tables
	 */
	public static boolean open(boolean reportErrors)
	{
		// Holding RuntimeState.lock makes checking the shared handle and replacing it a single
		// step, so concurrent callers do not both open a new handle.
		synchronized (RuntimeState.lock)
		{
			Context context = RuntimeState.context;
			if (context == null)
			{
				return false;
			}
			try
			{
				SQLiteDatabase database = RuntimeState.database;
				// An open handle is reused; only a missing or closed one is replaced by a newly
				// opened handle, which is then registered with DbConnections.
				if (database == null || !database.isOpen())
				{
					database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
					DbConnections.add(database);
				}
				// Runs on a reused handle too. IF NOT EXISTS makes it do nothing for tables that
				// already exist, and it never adds columns to an existing table.
				createTables(database);
				// Version 0 means a newly created file. It is set to 1 once, and any other version
				// is left as it is.
				if (database.getVersion() == 0)
				{
					database.setVersion(1);
				}
				// Assigned only after createTables succeeds, so a new handle whose table creation
				// threw is not stored here.
				RuntimeState.database = database;
				return true;
			}
			catch (Exception e)
			{
				logFailure(reportErrors, "Could not open the database.", e);
				return false;
			}
		}
	}

	/**
	 * Checks the schema and repairs it: a table missing one of its columns is dropped and made
	 * again (its rows are lost), a missing table is made.
	 *
	 * @return whether every table now has all its columns
	 */
	public static boolean repairSchema(SQLiteDatabase database)
	{
		if (database == null || !database.isOpen())
		{
			return false;
		}
		try
		{
			// Index i pairs TABLES[i] with CREATE_TABLES[i]; reordering one array without the
			// other would check tables against the wrong statement.
			for (int i = 0; i < TABLES.length; i++)
			{
				if (!hasColumns(database, TABLES[i], CREATE_TABLES[i]))
				{
					// Dropping is the only repair, because CREATE TABLE IF NOT EXISTS would leave
					// an incomplete table as it is.
					database.execSQL("DROP TABLE IF EXISTS " + TABLES[i]);
				}
				// Runs for every table, so a table that was missing altogether is created here as
				// well.
				database.execSQL(CREATE_TABLES[i]);
				// Checked again after creation; a mismatch at this point ends the method, and the
				// tables after it are not checked.
				if (!hasColumns(database, TABLES[i], CREATE_TABLES[i]))
				{
					return false;
				}
			}
			return true;
		}
		catch (Exception e)
		{
			logFailure(false, "Could not repair the schema.", e);
			return false;
		}
	}

	/**
	 * The last repair: drops every table with its rows, makes the tables again and frees the
	 * space (VACUUM). Opens the database first if needed.
	 *
	 * @return whether the empty tables are in place
	 */
	public static boolean rebuildTables()
	{
		try
		{
			SQLiteDatabase database = RuntimeState.database;
			// Without an open handle, open(false) is tried, so a failure there is logged only at
			// debug level.
			if ((database == null || !database.isOpen()) && !open(false))
			{
				return false;
			}
			// Read again because open may have stored a new handle.
			database = RuntimeState.database;
			for (String table : TABLES)
			{
				// Every table is dropped before any is created, so all rows are lost even when
				// only one table was damaged.
				database.execSQL("DROP TABLE IF EXISTS " + table);
			}
			createTables(database);
			// VACUUM rewrites the file so that the pages of the dropped tables are given back.
			database.execSQL("VACUUM");
			return true;
		}
		catch (Exception e)
		{
			logFailure(false, "Could not rebuild the database.", e);
			return false;
		}
	}

	/**
	 * Whether an archive waits for upload: the named file in the app's files dir (ExportArchive.fileName, the
	 * export's TEMPZIP.zip) is there and not empty. It is left by an upload that failed, or by
	 * EventManager's archiving.
	 */
	public static boolean isArchiveWaiting(String archiveName)
	{
		Context context = RuntimeState.context;
		if (context == null || archiveName == null)
		{
			return false;
		}
		File archive = new File(context.getFilesDir(), archiveName);
		// An empty file counts as no archive.
		return archive.isFile() && archive.length() > 0L;
	}

	/**
	 * Notes the time (UTC ms) at which the database was paused for an export.
	 */
	public static void setExportPauseTime(long pauseTime)
	{
		PrefStore.setLongPref(RuntimeState.context, EXPORT_PAUSE_TIME, pauseTime);
	}

	/**
	 * Notes the time (UTC ms) of the newest connection handed to the database.
	 */
	public static void setLastConnectionTime(long connectionTime)
	{
		PrefStore.setLongPref(RuntimeState.context, CONNECTION_TIME, connectionTime);
	}

	private static void createTables(SQLiteDatabase database)
	{
		for (String statement : CREATE_TABLES)
		{
			database.execSQL(statement);
		}
	}

	/**
	 * Whether the table has every column that its CREATE statement names.
	 */
	private static boolean hasColumns(SQLiteDatabase database, String table, String create)
	{
		Set<String> columns = new HashSet<>();
		// table_info returns one row per column, with the column's name in its "name" field. A
		// missing table returns no rows, so every column then counts as missing.
		Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
		try
		{
			while (cursor.moveToNext())
			{
				columns.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		}
		finally
		{
			cursor.close();
		}
		// The text between the first '(' and the last ')' is the column list. Each comma-separated
		// part starts with the column name, so " status INTEGER" gives "status".
		String definitions = create.substring(create.indexOf('(') + 1, create.lastIndexOf(')'));
		for (String definition : definitions.split(","))
		{
			// Only names are compared: a column with the right name but another type still passes,
			// and extra columns in the table are ignored.
			if (!columns.contains(definition.trim().split(" ")[0]))
			{
				return false;
			}
		}
		return true;
	}

	private static void logFailure(boolean report, String message, Exception e)
	{
		if (report)
		{
			ErrorLogger.logWarningWithCause(TAG, message, e);
		}
		else
		{
			ErrorLogger.logDebugMessage(TAG, message + " " + e);
		}
	}
}

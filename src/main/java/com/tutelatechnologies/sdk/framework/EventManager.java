/*
 * Queues events in a shared list; a flush then takes them all at once and, for each one,
 * optionally writes an Event row and runs the action its type calls for. begin and finish bracket
 * a database write. flush returns early while that write, RuntimeState.running or
 * RuntimeState.archiving is set, so queued events move on only at the next fire or finish. The
 * pending list also serves as the lock for the writing flag.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.telemetry.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import app.telemetry.ErrorLogger;
import app.telemetry.PrefStore;
import app.telemetry.RuntimeState;
import app.telemetry.TableNames;

/**
 * Records the SDK's events in the Event table and acts on them: OnExport schedules an export,
 * OnArchive archives the database, ConnectionEnd closes its Connection row. Scheduled events wait
 * until a flush, and none is handled while a database write (begin..finish), an export or an
 * archiving is under way.
 */
public final class EventManager
{
	private static final String TAG = "TNAT_SDK_EventManager";
	private static final List<Event> pending = new ArrayList<>();
	/**
	 * Read and written only while holding the pending list's lock, so it needs no volatile.
	 */
	private static boolean writing = false;

	/**
	 * Handles the event now (or as soon as the work under way ends), for the current connection
	 * (RuntimeState.state).
	 */
	public static void fire(EventType type, long time)
	{
		schedule(time, true, type, RuntimeState.state, null);
		flush();
	}

	/**
	 * Adds the event to those waiting for the next flush.
	 *
	 * @param time         when the event happened (ms)
	 * @param record       whether the event gets a row in the Event table
	 * @param connectionId the id of the Connection row the event belongs to
	 * @param extra        a value stored with the event as text, or null
	 */
	public static void schedule(long time, boolean record, EventType type, int connectionId, Object extra)
	{
		synchronized (pending)
		{
			pending.add(new Event(time, record, type, connectionId, extra));
		}
	}

	/**
	 * Handles the waiting events in order, unless a database write, an export or an archiving is
	 * under way; then they wait for the next flush.
	 */
	public static void flush()
	{
		List<Event> events;
		synchronized (pending)
		{
			if (writing || RuntimeState.running || RuntimeState.archiving || pending.isEmpty())
			{
				return;
			}
			// Copying and clearing under the lock, then handling outside it, lets a handler or
			// another thread schedule without waiting; such new events wait for the next flush.
			events = new ArrayList<>(pending);
			pending.clear();
		}
		for (Event event : events)
		{
			handle(event);
		}
	}

	/**
	 * A database write begins: events wait until finish.
	 */
	public static void begin()
	{
		synchronized (pending)
		{
			writing = true;
		}
	}

	/**
	 * The database write has ended (or none was made): the waiting events are handled.
	 */
	public static void finish()
	{
		synchronized (pending)
		{
			writing = false;
		}
		flush();
	}

	private static void handle(Event event)
	{
		try
		{
			SQLiteDatabase database = RuntimeState.getDatabase();
			// The row is written before the action and inside the same try, so a failed insert
			// skips the action too; an OnExport whose insert fails schedules no export.
			if (event.record && database != null)
			{
				ContentValues values = new ContentValues();
				values.put("time", event.time);
				values.put("type", event.type.name());
				values.put("connectionId", event.connectionId);
				// A null extra stays SQL NULL instead of becoming the text "null".
				values.put("extra", event.extra == null ? null : String.valueOf(event.extra));
				database.insertOrThrow(TableNames.events, null, values);
			}
			switch (event.type)
			{
				case OnExport:
					ExportGate.flagged = true;
					// Schedules the SDK's own export, not a user's, with connectivity checked
					// first.
					ExportScheduler.schedule(false, true);
					break;
				case OnArchive:
					archive();
					break;
				case ConnectionEnd:
					if (database != null)
					{
						ContentValues end = new ContentValues();
						end.put("endTime", event.time);
						// Sets the end time on the row whose id is the event's connection id; when
						// no such row exists, nothing changes and no error arises.
						database.update(TableNames.connections, end, "id = ?",
								new String[] {String.valueOf(event.connectionId)});
					}
					break;
				// The other types are only recorded.
				default:
					break;
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logWarningWithCause(TAG, "Error handling event " + event.type + ".", e);
		}
	}

	/**
	 * Moves the database's rows into the archive (TEMPZIP.zip) that the next export uploads,
	 * unless an archive already waits. Inserts stay out while it runs.
	 */
	private static void archive()
	{
		Context context = RuntimeState.context;
		if (context == null || DatabaseHelper.isArchiveWaiting(ExportArchive.fileName))
		{
			return;
		}
		// The finally clears the flag even when closing or preparing throws; the exception then
		// reaches handle's catch and is logged.
		PrefStore.setArchivingInProgress(context, true);
		try
		{
			// Closing writes any write-ahead log into the file that is archived.
			RuntimeState.getDatabase().close();
			long lastExport = CommonUtils.toUtcMillis(PrefStore.getLastExportTime(context));
			// The rows are deleted, with a VACUUM, only when the archive was prepared, so a failed
			// archive keeps the data for a later try.
			if (CommonUtils.prepareExport(context, DatabaseHelper.DATABASE_NAME, lastExport))
			{
				ExportGate.clearDatabase(RuntimeState.getDatabase(), true);
			}
		}
		finally
		{
			PrefStore.setArchivingInProgress(context, false);
		}
	}

	/**
	 * An immutable record of one scheduled event.
	 */
	private static final class Event
	{
		final long time;
		final boolean record;
		final EventType type;
		final int connectionId;
		final Object extra;

		Event(long time, boolean record, EventType type, int connectionId, Object extra)
		{
			this.time = time;
			this.record = record;
			this.type = type;
			this.connectionId = connectionId;
			this.extra = extra;
		}
	}
}

/*
 * Static helpers shared across the SDK, plus a few public switches read by the telephony and
 * connectivity code. Every permission check ends in Context.checkPermission for this process's pid
 * and uid. The connection-type tests group CellInfoData constants, and the join helpers build
 * bracketed comma lists. The zip and copy helpers share writeZip and copyStream, with buffers
 * sized by IoSettings.bufferSize. The start-up helpers read and write SdkPrefs and PrefStore
 * values and consult ErrorLogger's kill switch.
 */
package com.tutelatechnologies.sdk.framework;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.database.sqlite.SQLiteTableLockedException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.telemetry.IoSettings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * The SDK's static helpers: permission checks, connection-type tests, list formatting and file
 * utilities.
 */
public final class CommonUtils
{
	// ---- telephony and cell layer ----

	/**
	 * Whether the cell-location listener is registered: set when telephony listening starts and
	 * compared with the location permission by stopPolling.
	 */
	public static boolean cellLocationRegistered = false;

	/**
	 * Whether the app holds carrier privileges, which allow the mobile-data state reads without
	 * READ_PHONE_STATE.
	 */
	public static boolean carrierPrivileged = false;

	/**
	 * Checks against this process's pid and uid, so it reflects what this app holds; the context
	 * must be non-null.
	 */
	private static boolean permissionGranted(Context context, String permission)
	{
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
				== android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Location permission: fine location when fine is true (cell location, cell lists and Wi-Fi
	 * details from API 29), else fine or coarse.
	 */
	public static boolean hasPermission(Context context, boolean fine)
	{
		if (context == null)
		{
			return false;
		}
		// Fine location implies coarse, so holding it satisfies both modes; e.g. with only coarse
		// granted, fine=true gives false and fine=false gives true.
		if (permissionGranted(context, "android.permission.ACCESS_FINE_LOCATION"))
		{
			return true;
		}
		return !fine && permissionGranted(context, "android.permission.ACCESS_COARSE_LOCATION");
	}

	/**
	 * Fine or coarse location is granted.
	 */
	public static boolean isLocationGranted(Context context)
	{
		return hasPermission(context, false);
	}

	/**
	 * READ_PHONE_STATE is granted: subscriptions, call state, data state and display info.
	 */
	public static boolean hasPhoneStatePermission(Context context)
	{
		return context != null && permissionGranted(context, "android.permission.READ_PHONE_STATE");
	}

	/**
	 * Display-info events (API 30 PhoneStateListener) need READ_PHONE_STATE; without it listening
	 * for them throws, so they are requested only with it.
	 */
	public static boolean isDisplayInfoEnabled(Context context)
	{
		return hasPhoneStatePermission(context);
	}

	/**
	 * The app's target API level, or 0 without a context.
	 */
	public static int getApiLevel(Context context)
	{
		// This is the app's targetSdkVersion, not the device API; e.g. an app targeting 33 still
		// gets 33 on a newer device.
		if (context == null || context.getApplicationInfo() == null)
		{
			return 0;
		}
		return context.getApplicationInfo().targetSdkVersion;
	}

	/**
	 * Wi-Fi, roaming or not.
	 */
	public static boolean isWifi(CellInfoData type)
	{
		return type == CellInfoData.WIFI || type == CellInfoData.WIFI_ROAMING;
	}

	/**
	 * Mobile data, roaming or not.
	 */
	public static boolean isMobile(CellInfoData type)
	{
		return type == CellInfoData.MOBILE || type == CellInfoData.MOBILE_ROAMING;
	}

	/**
	 * The cellular connection types, whose radio-state changes are recorded: mobile data and call
	 * service only, roaming or not.
	 */
	public static boolean shouldRecord(CellInfoData type)
	{
		// The set matches isReportable; editing one without the other makes the recorded and
		// reported types differ.
		return isMobile(type) || type == CellInfoData.CALL_SERVICE_ONLY
				|| type == CellInfoData.CALL_SERVICE_ONLY_ROAMING;
	}

	/**
	 * A connection type that could not be read (UNKNOWN); the telephony callbacks record nothing
	 * for it.
	 */
	public static boolean isExcluded(CellInfoData type)
	{
		// A null type is treated like UNKNOWN, so callers need no null check first.
		return type == null || type == CellInfoData.UNKNOWN;
	}

	/**
	 * Integer.MAX_VALUE (Android's "unavailable") becomes -32768; other values pass.
	 */
	public static int sanitizeInt(int value)
	{
		// e.g. Integer.MAX_VALUE becomes -32768, while 0 or -95 pass unchanged.
		return value == Integer.MAX_VALUE ? -32768 : value;
	}

	/**
	 * A CQI table index (1..6) as is; unavailable or out of range gives -32768.
	 */
	public static int toCqiIndexValue(int index)
	{
		// e.g. 0 and 7 both give -32768, while 1 and 6 pass.
		return index >= 1 && index <= 6 ? index : -32768;
	}

	/**
	 * "[a,b,c]"; null gives "[]".
	 */
	public static String bandsToString(int[] values)
	{
		return joinInts(values);
	}

	/**
	 * "[a,b,c]"; null gives "[]".
	 */
	public static String joinInts(int[] values)
	{
		StringBuilder sb = new StringBuilder("[");
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				// The separator goes before every element but the first; e.g. {3,7} gives "[3,7]"
				// and an empty array gives "[]".
				sb.append(i == 0 ? "" : ",").append(values[i]);
			}
		}
		return sb.append("]").toString();
	}

	/**
	 * "[a,b,c]"; null gives "[]".
	 */
	public static String joinLongs(long[] values)
	{
		StringBuilder sb = new StringBuilder("[");
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				sb.append(i == 0 ? "" : ",").append(values[i]);
			}
		}
		return sb.append("]").toString();
	}

	/**
	 * "[a,b,c]" in iteration order; null gives "[]".
	 */
	public static String joinList(java.util.Collection<?> values)
	{
		// Elements keep the collection's iteration order, and a null element prints as "null".
		return values == null ? "[]" : joinArray(values.toArray());
	}

	/**
	 * "[a,b,c]"; null gives "[]".
	 */
	public static String joinArray(Object[] values)
	{
		StringBuilder sb = new StringBuilder("[");
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				// Values are appended with toString and are neither quoted nor escaped, so an
				// element containing ',' reads as two items.
				sb.append(i == 0 ? "" : ",").append(values[i]);
			}
		}
		return sb.append("]").toString();
	}

	/**
	 * The textual address, or "-32768" for null.
	 */
	public static String addressToString(java.net.InetAddress address)
	{
		if (address == null || address.getHostAddress() == null)
		{
			return "-32768";
		}
		return address.getHostAddress();
	}

	/**
	 * JSON array of the Wi-Fi information elements: [{"id":..,"idExt":..,"data":"<Base64>"}].
	 */
	public static String elementsToJson(java.util.List<app.telemetry.WifiScanRecord.Element> elements)
	{
		org.json.JSONArray array = new org.json.JSONArray();
		if (elements != null)
		{
			for (app.telemetry.WifiScanRecord.Element element : elements)
			{
				try
				{
					// One object is built per element, in list order. A null data value makes put
					// drop the "data" key, so that object has only id and idExt. A null list gives
					// "[]".
					org.json.JSONObject object = new org.json.JSONObject();
					object.put("id", element.id);
					object.put("idExt", element.idExt);
					object.put("data", element.data);
					array.put(object);
				}
				catch (org.json.JSONException e)
				{
					// put only throws for a null key or a non-finite number; neither occurs
				}
			}
		}
		return array.toString();
	}

	// ---- connectivity, Wi-Fi and device info ----

	/**
	 * Switch for the Wi-Fi setup and IP delays that ConnectivityReceiver measures; while off, both
	 * delays are sent as -16384 (not performed).
	 */
	public static boolean timingEnabled = true;

	/**
	 * Switch for reading Wi-Fi details (SSID, BSSID, frequency, channel width, standard,
	 * provisioner, security type, Wi-Fi signal); while off they keep their not-performed values.
	 */
	public static boolean wifiInfoEnabled = true;

	/**
	 * True for the connection types that get a cellular connection-details report: those for
	 * which ConnectivityReceiver.buildRecord reads the serving cell (mobile data and call service
	 * only, roaming or not).
	 */
	public static boolean isReportable(CellInfoData type)
	{
		return type == CellInfoData.MOBILE || type == CellInfoData.MOBILE_ROAMING
				|| type == CellInfoData.CALL_SERVICE_ONLY || type == CellInfoData.CALL_SERVICE_ONLY_ROAMING;
	}

	/**
	 * The app's version code (the long version code from API 28).
	 */
	public static long getBuildNumber(Context context, PackageInfo packageInfo)
	{
		// From API 28 the long version code holds versionCodeMajor in the upper 32 bits and
		// versionCode in the lower. The context is not read, and packageInfo must be non-null.
		if (Build.VERSION.SDK_INT >= 28)
		{
			return packageInfo.getLongVersionCode();
		}
		return packageInfo.versionCode;
	}

	// ---- logging and location ----

	/**
	 * Whether the object is null.
	 */
	public static boolean isNull(Object object)
	{
		return object == null;
	}

	/**
	 * The value, or the fallback when it is null.
	 */
	public static boolean orDefault(Boolean value, boolean fallback)
	{
		return value != null ? value : fallback;
	}

	/**
	 * Closes the closeable, ignoring null and any exception.
	 */
	public static void closeQuietly(Closeable closeable)
	{
		FileUtils.closeQuietly(closeable);
	}

	/**
	 * Adds the file to the zip archive as one more entry, named after the file (an entry of that
	 * name is replaced). The archive is rewritten into a temporary file beside it, which then
	 * replaces it.
	 *
	 * @param entryTime the time of the new entry; 0 gives the file's own modification time
	 * @return whether the file was added; on false the archive is unchanged
	 */
	public static boolean addToZip(File zip, File file, long entryTime)
	{
		// The file must be a regular file, and the archive must already exist: opening a missing
		// archive for reading throws, and the method returns false.
		if (zip == null || file == null || !file.isFile())
		{
			return false;
		}
		// The new archive is built beside the old one, so the old one stays readable while its
		// entries are copied; a leftover .tmp is truncated by FileOutputStream.
		File temp = new File(zip.getPath() + ".tmp");
		ZipInputStream in = null;
		ZipOutputStream out = null;
		FileInputStream fileIn = null;
		try
		{
			in = new ZipInputStream(new FileInputStream(zip));
			out = new ZipOutputStream(new FileOutputStream(temp));
			byte[] buffer = new byte[IoSettings.bufferSize];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				// Skipping an entry with the file's name is what makes the added file replace it
				// rather than appear twice.
				if (entry.getName().equals(file.getName()))
				{
					continue;
				}
				// A fresh entry carries only the name and time, so the output stream computes
				// sizes and compression anew instead of reusing the source entry's values.
				ZipEntry copy = new ZipEntry(entry.getName());
				copy.setTime(entry.getTime());
				out.putNextEntry(copy);
				copyStream(in, out, buffer);
				out.closeEntry();
			}
			ZipEntry added = new ZipEntry(file.getName());
			// e.g. entryTime 0 uses file.lastModified(); any other value, even a negative one, is
			// used as it stands.
			added.setTime(entryTime != 0L ? entryTime : file.lastModified());
			out.putNextEntry(added);
			fileIn = new FileInputStream(file);
			copyStream(fileIn, out, buffer);
			out.closeEntry();
			// Closing the output writes the zip's central directory, so it must finish before the
			// rename; nulling the references stops finally from closing them again.
			out.close();
			out = null;
			in.close();
			in = null;
			// renameTo can fail when the target exists, so the old archive is deleted and the
			// rename tried once more.
			return temp.renameTo(zip) || (zip.delete() && temp.renameTo(zip));
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			closeQuietly(fileIn);
			closeQuietly(in);
			closeQuietly(out);
			// Removes the temp file after any failure; after a successful rename it no longer
			// exists.
			if (temp.exists())
			{
				temp.delete();
			}
		}
	}

	/**
	 * Zips the files that lie directly in the directory (not its subfolders, nor the zip itself),
	 * each as an entry named after the file. A zip that could not be written whole is deleted.
	 *
	 * @return whether the zip was written
	 */
	public static boolean zipDirectory(File directory, File zip)
	{
		// listFiles returns null when the path is not a readable directory, which gives false
		// without creating the zip.
		File[] files = directory.listFiles();
		if (files == null)
		{
			return false;
		}
		List<File> entries = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (File file : files)
		{
			// Absolute paths are compared so the zip is left out even when it is given as a
			// relative path, so it never zips itself.
			if (file.isFile() && !file.getAbsoluteFile().equals(zip.getAbsoluteFile()))
			{
				entries.add(file);
				names.add(file.getName());
			}
		}
		return writeZip(zip, entries, names);
	}

	/**
	 * Writes the files into a new zip, each as an entry of the given name with the file's
	 * modification time. A zip that could not be written whole is deleted.
	 *
	 * @return whether the zip was written
	 */
	private static boolean writeZip(File zip, List<File> files, List<String> names)
	{
		// files and names are parallel lists, where names.get(i) names files.get(i), so names must
		// be at least as long as files.
		ZipOutputStream out = null;
		try
		{
			out = new ZipOutputStream(new FileOutputStream(zip));
			byte[] buffer = new byte[IoSettings.bufferSize];
			for (int i = 0; i < files.size(); i++)
			{
				ZipEntry entry = new ZipEntry(names.get(i));
				entry.setTime(files.get(i).lastModified());
				out.putNextEntry(entry);
				// Each input is closed in its own finally, so a failed copy does not leave it open
				// before the outer catch deletes the zip.
				FileInputStream fileIn = new FileInputStream(files.get(i));
				try
				{
					copyStream(fileIn, out, buffer);
				}
				finally
				{
					closeQuietly(fileIn);
				}
				out.closeEntry();
			}
			out.close();
			out = null;
			return true;
		}
		catch (Exception e)
		{
			// The stream is closed before the delete so that the half-written file is released
			// first; out is nulled so finally does nothing more.
			closeQuietly(out);
			out = null;
			zip.delete();
			return false;
		}
		finally
		{
			closeQuietly(out);
		}
	}

	private static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException
	{
		int read;
		// Copies until the end of the stream through the caller's buffer and closes neither
		// stream. On a ZipInputStream, read stops at the end of the current entry, so one call
		// copies one entry.
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	/**
	 * The kind of database error the throwable, or the first SQLite exception among its causes,
	 * is; NOT_DB_ERROR when there is none.
	 */
	public static DbErrorType getDatabaseErrorType(Throwable throwable)
	{
		Throwable t = throwable;
		// Walks the cause chain at most 16 deep, which also ends a chain that loops back on
		// itself; e.g. a RuntimeException wrapping an SQLiteFullException gives DB_DISK_FULL.
		for (int depth = 0; t != null && depth < 16; depth++, t = t.getCause())
		{
			if (t instanceof SQLiteReadOnlyDatabaseException)
			{
				return DbErrorType.DB_READ_ONLY;
			}
			if (t instanceof SQLiteDatabaseLockedException || t instanceof SQLiteTableLockedException)
			{
				return DbErrorType.DB_LOCKED;
			}
			if (t instanceof SQLiteCantOpenDatabaseException)
			{
				return DbErrorType.DB_CANTOPEN;
			}
			if (t instanceof SQLiteConstraintException)
			{
				return DbErrorType.DB_SQL_CONSTRAINT_EXCEPTION;
			}
			if (t instanceof SQLiteDatabaseCorruptException)
			{
				return DbErrorType.DB_DISK_MALFORMED;
			}
			if (t instanceof SQLiteDiskIOException)
			{
				return DbErrorType.DB_DISK_IO_ERROR;
			}
			if (t instanceof SQLiteFullException)
			{
				return DbErrorType.DB_DISK_FULL;
			}
			// Checked last because every type above extends SQLiteException; moving this test up
			// would report them all as DB_SQL_EXCEPTION.
			if (t instanceof SQLiteException)
			{
				return DbErrorType.DB_SQL_EXCEPTION;
			}
		}
		return DbErrorType.NOT_DB_ERROR;
	}

	/**
	 * Whether location may be read while the app is in the background: from API 29 that takes
	 * ACCESS_BACKGROUND_LOCATION besides fine or coarse location; before, fine or coarse is enough.
	 */
	public static boolean hasBackgroundLocationPermission(Context context)
	{
		if (!isLocationGranted(context))
		{
			return false;
		}
		// SDK_INT is the device's API level, not the target's; e.g. coarse location alone gives
		// true on API 28, while API 29 also needs the background permission.
		return Build.VERSION.SDK_INT < 29 || permissionGranted(context, "android.permission.ACCESS_BACKGROUND_LOCATION");
	}

	// ---- configuration, database and export ----

	/**
	 * Device-local wall-clock time (epoch ms as the SDK counts local time) to UTC: the zone's
	 * offset at that time is taken off.
	 */
	public static long toUtcMillis(long localMillis)
	{
		// e.g. in a zone at UTC+2 (offset 7,200,000 ms) a local 10:00 becomes 08:00; the offset is
		// looked up at the given value read as an instant.
		return localMillis - java.util.TimeZone.getDefault().getOffset(localMillis);
	}

	/**
	 * UTC epoch ms to device-local wall-clock time: the zone's offset at that time is added.
	 */
	public static long toLocalMillis(long utcMillis)
	{
		// e.g. at UTC+2 a UTC 08:00 becomes 10:00.
		return utcMillis + java.util.TimeZone.getDefault().getOffset(utcMillis);
	}

	/**
	 * Zips the database of that name into the export archive TEMPZIP.zip in the app's files dir,
	 * replacing it, as one entry "&lt;name&gt;_&lt;stamp&gt;.sqlite". The stamp is the UTC ms of
	 * now, and never earlier than lastExport, so that the export does not take a new archive for
	 * one it has uploaded already.
	 *
	 * @param lastExport the UTC ms of the last successful export
	 * @return whether the archive was written; a partial one is deleted
	 */
	public static boolean prepareExport(Context context, String databaseName, long lastExport)
	{
		// The archive always has this fixed name, so each export overwrites the previous one.
		File archive = new File(context.getFilesDir(), "TEMPZIP.zip");
		File database = context.getDatabasePath(databaseName);
		if (!database.isFile())
		{
			// With no database the old archive is removed, so a stale one from an earlier call is
			// not left behind.
			archive.delete();
			return false;
		}
		// e.g. if the computed now is 1000 and lastExport is 1500, stamp is 1500 and the entry for
		// database "db" is named "db_1500.sqlite".
		long stamp = Math.max(toUtcMillis(System.currentTimeMillis()), lastExport);
		return writeZip(archive, Collections.singletonList(database),
				Collections.singletonList(databaseName + "_" + stamp + ".sqlite"));
	}

	/**
	 * Whether the archive file holds nothing to upload: it is missing, not a file, or empty.
	 * (True makes the export drop its temporary files and stop.)
	 */
	public static boolean isArchiveReady(Context context, File archive)
	{
		return archive == null || !archive.isFile() || archive.length() == 0L;
	}

	/**
	 * Copies the file's bytes to the target, replacing it.
	 *
	 * @return whether the whole file was copied
	 */
	public static boolean copyFile(File source, File target)
	{
		FileInputStream in = null;
		FileOutputStream out = null;
		try
		{
			in = new FileInputStream(source);
			// FileOutputStream truncates an existing target before writing.
			out = new FileOutputStream(target);
			copyStream(in, out, new byte[IoSettings.bufferSize]);
			// Closing inside the try means a failed flush or close returns false instead of true.
			out.close();
			out = null;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * The strings as a JSON array, e.g. ["a","b"]; "[]" for null.
	 */
	public static String toJsonList(java.util.Set<String> values)
	{
		// The order follows the set's iteration, and JSONArray quotes and escapes each string,
		// unlike joinList.
		return values == null ? "[]" : new org.json.JSONArray(values).toString();
	}

	// ---- start-up ----

	/**
	 * Whether the SDK may start: not while the error kill switch is on, in memory or as stored for
	 * the current error period (a period that has ended clears it).
	 */
	public static boolean canStartSdk()
	{
		// The in-memory switch decides without touching prefs; without a context, only it is
		// checked.
		if (app.telemetry.ErrorLogger.killSwitchOn)
		{
			return false;
		}
		Context context = app.telemetry.RuntimeState.context;
		if (context != null && app.telemetry.PrefStore.getBooleanPref(context, "tut_Kill_Switch_Activated"))
		{
			// While the stored switch is set, the start is allowed only when resetErrorPeriod
			// returns true for the current time.
			return app.telemetry.ErrorLogger.resetErrorPeriod(System.currentTimeMillis());
		}
		return true;
	}

	/**
	 * The permission is granted to this process.
	 */
	public static boolean isPermissionGranted(Context context, String permission)
	{
		// Same check as permissionGranted, but with null guards, so a null context or permission
		// gives false instead of throwing.
		return context != null && permission != null
				&& context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
				== android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * At least one of the permissions is granted.
	 */
	public static boolean hasAnyPermission(Context context, String[] permissions)
	{
		if (permissions == null)
		{
			return false;
		}
		// Stops at the first granted permission; an empty array, or one holding only nulls, gives
		// false.
		for (String permission : permissions)
		{
			if (isPermissionGranted(context, permission))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The SDK's service did not come up after a passed check: the start is given up, the
	 * framework stops unless keepFramework is set, and the state is NOT_STARTED.
	 */
	public static void onServiceStartFailed(Context context, boolean keepFramework)
	{
		// Without a context nothing changes, not even the stored state.
		if (context == null)
		{
			return;
		}
		// The steps run in this order as separate pref writes: the initializing value is saved as
		// -1, then SdkStatus.cancel runs when allowed, then the state string is set.
		app.telemetry.SdkPrefs.saveInitializingSdk(context, -1);
		if (!keepFramework)
		{
			SdkStatus.cancel(context);
		}
		app.telemetry.PrefStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
	}

	/**
	 * The array's entries as strings.
	 */
	public static java.util.ArrayList<String> toStringList(org.json.JSONArray array) throws org.json.JSONException
	{
		java.util.ArrayList<String> list = new java.util.ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			// A failing entry throws JSONException, and the partly built list is discarded.
			list.add(array.getString(i));
		}
		return list;
	}

	/**
	 * The array's entries, each an array of numbers, as Double arrays.
	 */
	public static java.util.ArrayList<Double[]> toDoubleArrays(org.json.JSONArray array) throws org.json.JSONException
	{
		java.util.ArrayList<Double[]> list = new java.util.ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			// Each entry must itself be an array; e.g. [[1,2],[3.5]] gives two arrays of lengths 2
			// and 1, and a non-array entry throws JSONException.
			org.json.JSONArray entry = array.getJSONArray(i);
			Double[] values = new Double[entry.length()];
			for (int k = 0; k < entry.length(); k++)
			{
				values[k] = entry.getDouble(k);
			}
			list.add(values);
		}
		return list;
	}

	/**
	 * One shared Random; java.util.Random is thread-safe, so concurrent callers need no lock.
	 */
	private static final java.util.Random RANDOM = new java.util.Random();

	/**
	 * A random int from min to max, both included (min when max is not above it).
	 */
	public static int randomInRange(int min, int max)
	{
		if (max <= min)
		{
			return min;
		}
		// e.g. with min 2 and max 5, nextInt(4) yields 0 to 3, giving 2 to 5. The span max - min +
		// 1 must fit in an int, or nextInt receives a non-positive bound and throws.
		return min + RANDOM.nextInt(max - min + 1);
	}

	/**
	 * The version code of the package (this app's when packageName is null), or -32768 when it
	 * cannot be read.
	 */
	public static int getAppVersion(Context context, String packageName)
	{
		try
		{
			String name = packageName != null ? packageName : context.getPackageName();
			// The cast keeps the low 32 bits, which on API 28 and later are the plain versionCode;
			// a missing package or a null context ends in the catch.
			return (int) getBuildNumber(context, context.getPackageManager().getPackageInfo(name, 0));
		}
		catch (Exception e)
		{
			return -32768;
		}
	}

	/**
	 * The device has a connected network.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isConnected(Context context)
	{
		if (context == null)
		{
			return false;
		}
		try
		{
			// Uses the deprecated NetworkInfo API; without ACCESS_NETWORK_STATE,
			// getActiveNetworkInfo throws SecurityException, which gives false.
			android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			android.net.NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
			return info != null && info.isConnected();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}

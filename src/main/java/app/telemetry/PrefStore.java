/*
 * Reads and writes typed values in one private SharedPreferences file, plus a few helpers bound to
 * fixed keys. Every accessor opens the file by the same name, so a value written by one setter is
 * read back by the getter of the matching type. Lists are kept as JSON array text inside string
 * entries. When the storage access inside a method's try block throws, the method sets ErrorLogger
 * into fallback mode, logs, and returns false or the default instead of rethrowing. A null context
 * gives the same result without logging.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.CommonUtils;

public class PrefStore {

	/**
	 * Returns 0 for a missing key, for a null context and for a failure alike, so callers can't
	 * tell these from a stored zero. A value stored under another type makes getLong throw
	 * ClassCastException, which lands in the catch.
	 */
	public static long getLongPref(Context context, String key) {
		try {
			if (context != null)
				return (context.getSharedPreferences("com.Tutela.NAT.SDK",
						Context.MODE_PRIVATE)).getLong(key, 0);
		} catch (Exception e) {
			// The fallback flag is set before logging to mark that preference storage failed; this
			// class only ever sets it to true.
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logError(LogLevel.ERROR.code,
					"TNAT_INTERNAL_Pref",
					"Error getting the " + key + " preference", e);
		}
		return 0;
	}

	/**
	 * Writes with commit, which blocks until the write finishes, so a later read sees the value. A
	 * null context returns false without touching storage.
	 */
	public static boolean setIntPref(Context context, String key, int value) {
		try {
			if (context != null) {
				SharedPreferences sp = context.getSharedPreferences(
						"com.Tutela.NAT.SDK", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(key, value);
				editor.commit();
				return true;
			}
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			// Int, long and boolean write failures, like the plain int and long reads, are logged
			// at ERROR level; the string, list and default-taking methods log warnings instead.
			ErrorLogger.logError(LogLevel.ERROR.code,
					"TNAT_INTERNAL_Pref", "Error setting the " + key
							+ " Preference with: " + value, e);
		}
		return false;
	}

	public static boolean setLongPref(Context context, String key, long value) {
		try {
			if (context != null) {
				SharedPreferences sp = context.getSharedPreferences(
						"com.Tutela.NAT.SDK", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong(key, value);
				editor.commit();
				return true;
			}
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logError(LogLevel.ERROR.code,
					"TNAT_INTERNAL_Pref", "Error setting the " + key
							+ " Preference with: " + value, e);
		}
		return false;
	}

	public static boolean setStringPref(Context context, String key,
			String value) {
		try {
			if (context != null) {
				SharedPreferences sp = context.getSharedPreferences(
						"com.Tutela.NAT.SDK", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();
				e.putString(key, value);
				e.commit();
				return true;
			}
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause(
					"TNAT_INTERNAL_Pref",
					"Error setting the " + key + " Preference with: " + value, e);
		}
		return false;
	}

	public static boolean setStringListPref(Context context, String key,
			ArrayList<String> value) {
		// Unlike the other setters, the null check sits outside the try. This check runs before
		// the list is converted.
		if (context == null)
			return false;
		// The list becomes JSON array text, e.g. a list of a and b is stored as the string
		// ["a","b"], which getStringListPref parses back.
		JSONArray jValue = new JSONArray(value);
		String stringValue = jValue.toString();
		try {
			SharedPreferences sp = context.getSharedPreferences(
					"com.Tutela.NAT.SDK", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			e.putString(key, stringValue);
			e.commit();
			return true;
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause(
					"TNAT_INTERNAL_Pref",
					"Error setting the " + key + " Preference with: " + value, e);
		}
		return false;
	}

	public static boolean setBooleanPref(Context context, String key,
			boolean value) {
		try {
			if (context != null) {
				SharedPreferences sp = context.getSharedPreferences(
						"com.Tutela.NAT.SDK", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(key, value);
				editor.commit();
				return true;
			}
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logError(LogLevel.ERROR.code,
					"TNAT_INTERNAL_Pref", "Error setting the " + key
							+ " Preference with: " + value, e);
		}
		return false;
	}

	public static int getIntPref(Context context, String key) {
		try {
			if (context != null)
				return (context.getSharedPreferences("com.Tutela.NAT.SDK",
						Context.MODE_PRIVATE)).getInt(key, 0);
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logError(LogLevel.ERROR.code,
					"TNAT_INTERNAL_Pref",
					"Error getting the " + key + " preference", e);
		}
		return 0;
	}

	/**
	 * Unlike getIntPref, the caller chooses what a missing key, null context or failure returns.
	 */
	public static int getIntPrefOrDefault(Context context, String key,
			int defaultValue) {
		try {
			if (context != null)
				return (context.getSharedPreferences("com.Tutela.NAT.SDK",
						Context.MODE_PRIVATE)).getInt(key, defaultValue);
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause(
					"TNAT_INTERNAL_Pref",
					"Error getting the " + key + " preference", e);
		}
		return defaultValue;
	}

	public static long getLongPrefOrDefault(Context context, String key,
			long defaultValue) {
		try {
			if (context != null)
				return (context.getSharedPreferences("com.Tutela.NAT.SDK",
						Context.MODE_PRIVATE)).getLong(key, defaultValue);
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause(
					"TNAT_INTERNAL_Pref",
					"Error getting the " + key + " preference", e);
		}
		return defaultValue;
	}

	public static String getStringPrefOrDefault(Context context, String key,
			String defaultValue) {
		try {
			if (context != null)
				return (context.getSharedPreferences("com.Tutela.NAT.SDK",
						Context.MODE_PRIVATE)).getString(key, defaultValue);
		} catch (Exception e) {
			// The log message includes the default that is returned after the failure.
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause(
					"TNAT_INTERNAL_Pref",
					"Error getting the " + key + " preference. " + defaultValue
							+ " will be used as the supplied default instead.", e);
		}
		return defaultValue;
	}

	public static boolean getBooleanPrefOrDefault(Context context, String key,
			boolean defaultValue) {
		try {
			if (context != null)
				return (context.getSharedPreferences("com.Tutela.NAT.SDK",
						Context.MODE_PRIVATE)).getBoolean(key, defaultValue);
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause(
					"TNAT_INTERNAL_Pref",
					"Error getting the " + key + " preference", e);
		}
		return defaultValue;
	}

	/**
	 * Returns 0 when no export time has been stored.
	 */
	public static long getLastExportTime(Context context) {
		return getLongPref(context, "Last_Export_Time");
	}

	public static boolean setPendingExportFlag(Context context, boolean value) {
		return setBooleanPref(context, "Pending_Export", value);
	}

	/**
	 * Keys are case-sensitive and the helpers spell them in different styles, so writers must use
	 * this exact string; an unset flag reads as false.
	 */
	public static boolean wasLastExportFailed(Context context) {
		return getBooleanPref(context, "LAST_EXPORT_FAILED");
	}

	public static ArrayList<String> getStringListPref(Context context,
			String key, ArrayList<String> defaultValue) {
		try {
			if (context != null) {
				// A missing key falls back to the JSON text of the default, which is then parsed
				// by the same path as a stored value. A stored string that isn't a JSON array
				// throws, and defaultValue itself is returned.
				JSONArray defaultList = new JSONArray(defaultValue);
				String value = (context.getSharedPreferences("com.Tutela.NAT.SDK",
						Context.MODE_PRIVATE)).getString(key,
						defaultList.toString());
				JSONArray jValue = new JSONArray(value);
				return CommonUtils.toStringList(jValue);
			}
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause(
					"TNAT_INTERNAL_Pref",
					"Error getting the " + key + " preference", e);
		}
		return defaultValue;
	}

	public static boolean getBooleanPref(Context context, String key) {
		try {
			if (context != null)
				return (context.getSharedPreferences("com.Tutela.NAT.SDK",
						Context.MODE_PRIVATE)).getBoolean(key, false);
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause(
					"TNAT_INTERNAL_Pref",
					"Error getting the " + key + " preference", e);
		}
		return false;
	}

	public static boolean setArchivingInProgress(Context context, boolean value) {
		// The in-memory flag is updated first and stays set even when the context is null or the
		// write fails, so memory and storage can disagree.
		RuntimeState.archiving = value;
		return setBooleanPref(context,
				"ARCHIVING_IN_PROGRESS", value);
	}

	public static int getErrorCountInPeriod(Context context) {
		// Falls back to 3 when no count has been stored or the read fails.
		return getIntPrefOrDefault(context, "tut_Error_Count_In_Period",
				3);
	}

	public static ArrayList<Double[]> getDoubleArrayListPref(Context context,
			String key, ArrayList<Double[]> defaultValue) {
		String value = null;
		try {
			if (context != null) {
				value = (context.getSharedPreferences("com.Tutela.NAT.SDK",
						Context.MODE_PRIVATE)).getString(key, null);
				// A missing key returns defaultValue.
				if (value != null) {
					JSONArray jValue = new JSONArray(value);
					// A stored empty array, e.g. the string [], has length 0 and also returns
					// defaultValue instead of an empty list.
					if (jValue.length() != 0) {
						return CommonUtils.toDoubleArrays(jValue);
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause(
					"TNAT_INTERNAL_Pref",
					"Error getting the " + key + " preference", e);
		}
		return defaultValue;
	}
}

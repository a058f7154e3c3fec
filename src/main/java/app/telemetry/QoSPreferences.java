/*
 * Stores and reads long values in one named private SharedPreferences file, opened again on every
 * call. With a null context or any exception, the setter returns false and the getter returns the
 * given default; an exception also sets ErrorLogger.fallbackMode.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.tutelatechnologies.sdk.framework.LogLevel;

public class QoSPreferences
{

	public static boolean putPreferenceLong(Context theContext, String key, long input)
	{
		SharedPreferences.Editor prefsEditor;

		if( theContext == null ) return false;

		try
		{
			prefsEditor = theContext.getSharedPreferences("com.Tutela.NAT.SDK:QoSTests", Context.MODE_PRIVATE).edit();

			prefsEditor.putLong(key, input);
			// commit writes synchronously, but its result is ignored, so a true return means only
			// that no exception was thrown.
			prefsEditor.commit();
		}
		catch (Exception e)
		{
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logError(LogLevel.ERROR.code, "TNAT_SDK_QoSTEST_Preference", "Error setting the " + key + " Preference with: " + input, e);
			
			return false;
		}

		return true;
	}

	public static long getPreferenceLong(Context theContext, String key, long defValue)
	{
		if( theContext == null ) return defValue;

		try
		{
			SharedPreferences prefsHandle = theContext.getSharedPreferences("com.Tutela.NAT.SDK:QoSTests", Context.MODE_PRIVATE);
			
			defValue = prefsHandle.getLong(key, defValue);
		}
		catch (Exception e)
		{
			ErrorLogger.fallbackMode = true;
			ErrorLogger.logWarningWithCause("TNAT_SDK_QoSTEST_Preference", app.util.Strings.concat("Error getting the ", key, " preference"), e);
		}

		return defValue;
	}
}

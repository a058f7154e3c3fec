/*
 * Opens, in private mode, the SharedPreferences file whose name SdkPrefs.getConfigPrefsName gives
 * for the context, asking the context for it on every call.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the SharedPreferences file of the SDK's stored device state (e.g. BATTERY_STATE): the
 * SDK's configuration file.
 */
public final class PrefsProvider
{
	public static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(SdkPrefs.getConfigPrefsName(context), Context.MODE_PRIVATE);
	}
}

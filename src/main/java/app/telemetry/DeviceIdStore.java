/*
 * Keeps the device id under the key "DeviceID" in the SDK's global preferences through SdkPrefs,
 * and reads the id rotation interval from the downloaded remote configuration through
 * RemoteSettings.
 */
package app.telemetry;

import android.content.Context;

/**
 * The SDK's device-id store: the device id kept in the configuration preferences, and the id
 * rotation interval from the remote settings.
 */
public final class DeviceIdStore
{
	private static final String DEVICE_ID_KEY = "DeviceID";
	private static final String ROTATION_INTERVAL_KEY = "tutDeviceIdRotationMinutes";

	/**
	 * Stores the device id.
	 */
	public static void storeDeviceId(Context context, String deviceId)
	{
		SdkPrefs.putGlobalString(context, DEVICE_ID_KEY, deviceId);
	}

	/**
	 * The device id rotation interval in minutes; 0 (no rotation) when the setting is unset
	 * (Integer.MIN_VALUE or -32768) or negative.
	 */
	public static int getRotationMinutes(Context context)
	{
		int minutes = RemoteSettings.getInstance(context).getInt(ROTATION_INTERVAL_KEY);
		// RemoteSettings.getInt gives Integer.MIN_VALUE for a missing or non-numeric setting, so
		// that case and any negative value both come out as 0, while 15 stays 15.
		return minutes < 0 ? 0 : minutes;
	}

	/**
	 * The stored device id, or null when none is stored.
	 */
	public static String getDeviceId(Context context)
	{
		return SdkPrefs.getGlobalString(context, DEVICE_ID_KEY);
	}
}

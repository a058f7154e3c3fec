/*
 * Wraps an optional WifiManager: from() resolves it once and always returns a helper, even when
 * the service is missing, so callers check isAvailable or rely on each method's fallback. The
 * boolean queries turn failures into false, while the data getters throw TextConfig and keep only
 * the underlying exception's message.
 */
package app.telemetry;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.List;

/**
 * Thin wrapper around the WifiManager system service: whether it is there, whether Wi-Fi is on,
 * the current connection info and the last scan results. Failures of the service calls come out
 * as TextConfig (the SDK's Wi-Fi manager exception).
 */
public class WifiManagerHelper
{
	private final WifiManager wifiManager;

	private WifiManagerHelper(WifiManager wifiManager)
	{
		this.wifiManager = wifiManager;
	}

	/**
	 * Wraps the WifiManager of the application context; a null context or a missing service gives
	 * a wrapper that is not available.
	 */
	public static WifiManagerHelper from(Context context)
	{
		WifiManager manager = null;
		try
		{
			if (context != null)
			{
				// Falls back to the given context when it has no application context; the service
				// is looked up on whichever one is chosen.
				Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
				manager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			}
		}
		catch (Exception e)
		{
			// A failed lookup is only logged; the helper is still built with a null manager, so
			// isAvailable reports false.
			AppLogger.log(LogLevel.WARNING.code, "TUWifiManager", "WifiManager could not be acquired: " + e.getMessage(), e);
		}
		return new WifiManagerHelper(manager);
	}

	public boolean isAvailable()
	{
		return wifiManager != null;
	}

	/**
	 * False without a WifiManager or when the call fails.
	 */
	public boolean isWifiEnabled()
	{
		if (wifiManager == null)
		{
			return false;
		}
		try
		{
			return wifiManager.isWifiEnabled();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public WifiInfo getWifiInfo() throws TextConfig
	{
		if (wifiManager == null)
		{
			throw new TextConfig("WifiManager not available");
		}
		try
		{
			return wifiManager.getConnectionInfo();
		}
		catch (Exception e)
		{
			// Only the message of the underlying exception is kept; its type and stack trace are
			// not attached to TextConfig.
			throw new TextConfig("getConnectionInfo failed: " + e.getMessage());
		}
	}

	/**
	 * The last scan results; reading them needs the location permission.
	 */
	public List<ScanResult> getScanResults() throws TextConfig
	{
		if (wifiManager == null)
		{
			throw new TextConfig("WifiManager not available");
		}
		try
		{
			return wifiManager.getScanResults();
		}
		catch (Exception e)
		{
			throw new TextConfig("getScanResults failed: " + e.getMessage());
		}
	}
}

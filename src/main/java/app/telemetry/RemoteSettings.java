/*
 * Lazy process-wide singleton holding an application context, plus static URL building. serverBase
 * reads the system property on every call, trims it, falls back to the default when it is empty
 * and adds a trailing slash. Each URL method appends its fixed path to that base. getInt scans
 * every value in the stored configuration preferences for a JSON object holding the key.
 */
package app.telemetry;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's server addresses and its remote settings. Every address is built from one setting,
 * the Java system property "telemetry.server" (the server base URL, default a loopback address);
 * the remote settings are the values of the configuration that ConfigUpdateManager downloaded and
 * stored.
 */
public final class RemoteSettings
{
	/**
	 * The system property that names the server base.
	 */
	public static final String SERVER_PROPERTY = "telemetry.server";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";

	private static RemoteSettings instance;
	private final Context context;

	private RemoteSettings(Context context)
	{
		this.context = context;
	}

	public static synchronized RemoteSettings getInstance(Context context)
	{
		// A singleton built with a null context is replaced by the first call that brings one, so
		// early null callers do not leave getInt stuck answering Integer.MIN_VALUE; the
		// application context is kept when there is one.
		if(instance == null || (instance.context == null && context != null))
		{
			instance = new RemoteSettings(context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	/**
	 * The server base URL, ending in "/", read from the setting on every call.
	 */
	public static String serverBase()
	{
		String base = System.getProperty(SERVER_PROPERTY);
		if(base == null || base.trim().length() == 0)
		{
			base = DEFAULT_SERVER;
		}
		base = base.trim();
		// For example, a property of " base " becomes "base/", and registerUrl then gives
		// "base/v1/deploymentkey/register".
		return base.endsWith("/") ? base : base + "/";
	}

	/**
	 * The deployment key registration (POST).
	 */
	public String registerUrl()
	{
		return serverBase() + "v1/deploymentkey/register";
	}

	/**
	 * The deployment key check (GET).
	 */
	public String checkUrl()
	{
		return serverBase() + "v1/deploymentkey/check";
	}

	/**
	 * The configuration lookup, without its query.
	 */
	public String configUrl()
	{
		return serverBase() + "v1/config";
	}

	/**
	 * Where the database and log zips are uploaded.
	 */
	public String uploadUrl()
	{
		return serverBase() + "v1/upload";
	}

	/**
	 * The integer named key in the stored configuration (whose top-level values are objects), or
	 * Integer.MIN_VALUE when it is not set or not a number.
	 */
	public int getInt(String key)
	{
		if(context == null || key == null)
		{
			return Integer.MIN_VALUE;
		}
		Map<String, ?> stored;
		try
		{
			stored = new SharedPreferencesStore(context).preferences.getAll();
		}
		catch(Exception e)
		{
			return Integer.MIN_VALUE;
		}
		// Values are searched in the map's iteration order, which has no set order, and the first
		// object holding the key wins. A numeric string such as " 15 " is parsed to 15, while a
		// non-numeric setting moves the search on to the next value.
		for(Object value : stored.values())
		{
			try
			{
				JSONObject object = new JSONObject(String.valueOf(value));
				if(object.has(key))
				{
					Object setting = object.get(key);
					if(setting instanceof Number)
					{
						return ((Number) setting).intValue();
					}
					return Integer.parseInt(String.valueOf(setting).trim());
				}
			}
			catch(Exception e)
			{
				// A value that is not an object, or a setting that is not a number, is skipped.
			}
		}
		return Integer.MIN_VALUE;
	}
}

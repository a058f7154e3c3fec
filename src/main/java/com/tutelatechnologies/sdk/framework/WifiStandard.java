/*
 * Maps the platform's Wi-Fi standard integers to constants; fromCode never returns the two
 * negative markers.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Wi-Fi standard of the connection, from WifiInfo.getWifiStandard() (ScanResult.WIFI_STANDARD_*
 * values), plus the SDK's not-performed and error markers.
 */
public enum WifiStandard
{
	NOT_PERFORMED(-16384),
	ERROR(-32768),
	UNKNOWN(0),
	LEGACY(1),
	WIFI_11N(4),
	WIFI_11AC(5),
	WIFI_11AX(6),
	WIFI_11AD(7),
	WIFI_11BE(8);

	private final int code;

	WifiStandard(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Maps a WifiInfo.getWifiStandard() value; a value not listed gives UNKNOWN.
	 */
	public static WifiStandard fromCode(int standard)
	{
		for (WifiStandard value : values())
		{
			// Negative markers never match, so -16384 or -32768 passed in give UNKNOWN. For
			// example, 6 gives WIFI_11AX, and 2, which is unlisted, gives UNKNOWN.
			if (value.code >= 0 && value.code == standard)
			{
				return value;
			}
		}
		return UNKNOWN;
	}
}

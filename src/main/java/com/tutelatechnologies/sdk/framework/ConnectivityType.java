/*
 * Enumerates connection type codes; each constant carries a fixed int that is stored instead of
 * its ordinal.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Network type codes of a connection, as listed by ConnectionInformation: the legacy
 * ConnectivityManager type of the active network and the transports of its capabilities, plus the
 * SDK's not-performed and error markers. A transport that has a legacy type shares its code
 * (TRANSPORT_WIFI and TYPE_WIFI both give 1), so a set of codes holds it once.
 */
public enum ConnectivityType
{
	NOT_PERFORMED(-16384),
	ERROR(-32768),
	// Legacy ConnectivityManager.TYPE_* values, as NetworkInfo.getType() returns them.
	TYPE_MOBILE(0),
	TYPE_WIFI(1),
	TYPE_MOBILE_MMS(2),
	TYPE_MOBILE_SUPL(3),
	TYPE_MOBILE_DUN(4),
	TYPE_MOBILE_HIPRI(5),
	TYPE_WIMAX(6),
	TYPE_BLUETOOTH(7),
	TYPE_DUMMY(8),
	TYPE_ETHERNET(9),
	TYPE_VPN(17),
	// Transports without a legacy type: 100 + NetworkCapabilities.TRANSPORT_*.
	TYPE_WIFI_AWARE(105),
	TYPE_LOWPAN(106),
	TYPE_USB(108);

	/**
	 * The stored code; the declaration order and the ordinals have no bearing on it.
	 */
	private final int code;

	ConnectivityType(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Maps a legacy NetworkInfo.getType() value; a type not listed gives ERROR.
	 */
	public static ConnectivityType fromLegacyType(int type)
	{
		for (ConnectivityType value : values())
		{
			// Only codes 0 to 99 are candidates. A legacy type of 105 or -16384 therefore gives
			// ERROR rather than TYPE_WIFI_AWARE or NOT_PERFORMED, while type 17 gives TYPE_VPN.
			if (value.code >= 0 && value.code < 100 && value.code == type)
			{
				return value;
			}
		}
		return ERROR;
	}
}

/*
 * Connection types with fixed int codes 0 to 9. getValue and getNetworkType return the same code,
 * and fromCode turns a stored code back into its constant.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The device's connection type: none, Ethernet, Wi-Fi, mobile data, calls only or no service,
 * with the roaming variants. UNKNOWN (0) when it cannot be read.
 */
public enum CellInfoData
{
	UNKNOWN(0),
	NONE(1),
	ETHERNET(2),
	WIFI(3),
	WIFI_ROAMING(4),
	MOBILE(5),
	MOBILE_ROAMING(6),
	CALL_SERVICE_ONLY(7),
	CALL_SERVICE_ONLY_ROAMING(8),
	NO_SERVICE(9);

	private final int code;

	CellInfoData(int code)
	{
		this.code = code;
	}

	/**
	 * The code sent with the connection broadcast.
	 */
	public int getValue()
	{
		return code;
	}

	/**
	 * The code stored with a connection record; fromCode reads it back.
	 */
	public int getNetworkType()
	{
		return code;
	}

	/**
	 * The type with this code, or UNKNOWN.
	 */
	public static CellInfoData fromCode(int code)
	{
		for (CellInfoData type : values())
		{
			if (type.code == code)
			{
				return type;
			}
		}
		// A code outside 0 to 9, e.g. 12 or -1, gives UNKNOWN rather than an exception.
		return UNKNOWN;
	}
}

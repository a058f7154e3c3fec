/*
 * Constants pair Wi-Fi security type codes with SDK markers; fromCode maps a raw code by linear
 * search.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Security type of the current Wi-Fi connection, from WifiInfo.getCurrentSecurityType()
 * (WifiInfo.SECURITY_TYPE_* values), plus the SDK's not-performed and error markers.
 */
public enum SecurityType
{
	NOT_PERFORMED(-16384),
	ERROR(-32768),
	UNKNOWN(-1),
	OPEN(0),
	WEP(1),
	PSK(2),
	EAP(3),
	SAE(4),
	EAP_WPA3_ENTERPRISE_192_BIT(5),
	OWE(6),
	WAPI_PSK(7),
	WAPI_CERT(8),
	EAP_WPA3_ENTERPRISE(9),
	OSEN(10),
	PASSPOINT_R1_R2(11),
	PASSPOINT_R3(12),
	DPP(13);

	private final int code;

	SecurityType(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Maps a WifiInfo.getCurrentSecurityType() value; a value not listed gives UNKNOWN.
	 */
	public static SecurityType fromCode(int securityType)
	{
		for (SecurityType value : values())
		{
			// The >= -1 test skips both markers, so fromCode(-16384) or fromCode(-32768) returns
			// UNKNOWN; a code above 13 also returns UNKNOWN.
			if (value.code >= -1 && value.code == securityType)
			{
				return value;
			}
		}
		return UNKNOWN;
	}
}

/*
 * Maps display-info override codes to constants; fromCode does a linear search over all constants
 * and falls back to UNKNOWN, so each code must stay distinct.
 */
package com.tutelatechnologies.sdk.framework;

import android.telephony.TelephonyDisplayInfo;

/**
 * The display-info override network type (TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_*), the
 * carrier's presentation over the raw network type, e.g. NR_NSA for LTE anchored 5G. UNKNOWN
 * (-1) before any display info arrived; NOT_PERFORMED (-16384) where it is not read.
 */
public enum NetworkType
{
	NOT_PERFORMED(-16384),
	UNKNOWN(-1),
	NONE(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE),
	LTE_CA(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA),
	LTE_ADVANCED_PRO(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO),
	NR_NSA(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA),
	// OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE, deprecated in API 31
	NR_NSA_MMWAVE(4),
	NR_ADVANCED(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED);

	private final int code;

	NetworkType(int code)
	{
		this.code = code;
	}

	/**
	 * The type of an override code, or UNKNOWN.
	 */
	public static NetworkType fromCode(int code)
	{
		for (NetworkType type : values())
		{
			// NOT_PERFORMED is searched too, so fromCode(-16384) returns it rather than UNKNOWN.
			if (type.code == code)
			{
				return type;
			}
		}
		return UNKNOWN;
	}
}

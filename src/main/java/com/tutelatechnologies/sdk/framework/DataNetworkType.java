/*
 * Maps radio network types to int codes, mostly TelephonyManager's, with fromCode turning a stored
 * code back into a constant.
 */
package com.tutelatechnologies.sdk.framework;

import android.telephony.TelephonyManager;

/**
 * Radio network type. The codes are TelephonyManager's NETWORK_TYPE_* values; FIVEG_LTE (NR with
 * an LTE serving cell) and FIVEG_UNKNOWN (NR with a serving cell of another or no type) are the
 * SDK's own, set by CellInfoCollector.adjustTechnology.
 */
public enum DataNetworkType
{
	UNKNOWN(TelephonyManager.NETWORK_TYPE_UNKNOWN),
	GPRS(TelephonyManager.NETWORK_TYPE_GPRS),
	EDGE(TelephonyManager.NETWORK_TYPE_EDGE),
	UMTS(TelephonyManager.NETWORK_TYPE_UMTS),
	CDMA(TelephonyManager.NETWORK_TYPE_CDMA),
	EVDO0(TelephonyManager.NETWORK_TYPE_EVDO_0),
	EVDOA(TelephonyManager.NETWORK_TYPE_EVDO_A),
	XRTT(TelephonyManager.NETWORK_TYPE_1xRTT),
	HSDPA(TelephonyManager.NETWORK_TYPE_HSDPA),
	HSUPA(TelephonyManager.NETWORK_TYPE_HSUPA),
	HSPA(TelephonyManager.NETWORK_TYPE_HSPA),
	IDEN(TelephonyManager.NETWORK_TYPE_IDEN),
	EVDOB(TelephonyManager.NETWORK_TYPE_EVDO_B),
	LTE(TelephonyManager.NETWORK_TYPE_LTE),
	EHRPD(TelephonyManager.NETWORK_TYPE_EHRPD),
	HSPAP(TelephonyManager.NETWORK_TYPE_HSPAP),
	GSM(TelephonyManager.NETWORK_TYPE_GSM),
	TD_SCDMA(TelephonyManager.NETWORK_TYPE_TD_SCDMA),
	IWLAN(TelephonyManager.NETWORK_TYPE_IWLAN),
	// NETWORK_TYPE_LTE_CA, hidden in TelephonyManager
	LTE_CA(19),
	NR_5G(TelephonyManager.NETWORK_TYPE_NR),
	FIVEG_LTE(100),
	FIVEG_UNKNOWN(101);

	/**
	 * The stored code, which differs from the ordinal: LTE_CA's code is 19 whatever its position.
	 */
	private final int code;

	DataNetworkType(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * The type with this code (a TelephonyManager network type or an SDK code from getCode), or
	 * UNKNOWN.
	 */
	public static DataNetworkType fromCode(int code)
	{
		// A linear search over every constant, so the SDK's own 100 and 101 come back as FIVEG_LTE
		// and FIVEG_UNKNOWN. An unlisted code such as 99 falls through to UNKNOWN.
		for (DataNetworkType type : values())
		{
			if (type.code == code)
			{
				return type;
			}
		}
		// UNKNOWN also answers for NETWORK_TYPE_UNKNOWN itself, so an unmatched code and an
		// explicit unknown look the same afterwards.
		return UNKNOWN;
	}
}

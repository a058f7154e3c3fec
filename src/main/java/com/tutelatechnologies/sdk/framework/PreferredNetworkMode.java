/*
 * Constants hold preferred network mode codes 0 to 33 in order plus three negative markers;
 * fromValue turns a raw setting into a constant by linear search.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The preferred network mode of Settings.Global "preferred_network_mode", coded as the platform's
 * RILConstants NETWORK_MODE_* values. UNKNOWN (-1) for a value not listed, ERROR (-32768) when the
 * setting could not be read, NOT_PERFORMED (-16384) when not read.
 */
public enum PreferredNetworkMode
{
	NOT_PERFORMED(-16384),
	ERROR(-32768),
	UNKNOWN(-1),
	WCDMA_PREF(0),
	GSM_ONLY(1),
	WCDMA_ONLY(2),
	GSM_UMTS(3),
	CDMA(4),
	CDMA_NO_EVDO(5),
	EVDO_NO_CDMA(6),
	GLOBAL(7),
	LTE_CDMA_EVDO(8),
	LTE_GSM_WCDMA(9),
	LTE_CDMA_EVDO_GSM_WCDMA(10),
	LTE_ONLY(11),
	LTE_WCDMA(12),
	TDSCDMA_ONLY(13),
	TDSCDMA_WCDMA(14),
	LTE_TDSCDMA(15),
	TDSCDMA_GSM(16),
	LTE_TDSCDMA_GSM(17),
	TDSCDMA_GSM_WCDMA(18),
	LTE_TDSCDMA_WCDMA(19),
	LTE_TDSCDMA_GSM_WCDMA(20),
	TDSCDMA_CDMA_EVDO_GSM_WCDMA(21),
	LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA(22),
	NR_ONLY(23),
	NR_LTE(24),
	NR_LTE_CDMA_EVDO(25),
	NR_LTE_GSM_WCDMA(26),
	NR_LTE_CDMA_EVDO_GSM_WCDMA(27),
	NR_LTE_WCDMA(28),
	NR_LTE_TDSCDMA(29),
	NR_LTE_TDSCDMA_GSM(30),
	NR_LTE_TDSCDMA_WCDMA(31),
	NR_LTE_TDSCDMA_GSM_WCDMA(32),
	NR_LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA(33);

	private final int value;

	PreferredNetworkMode(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * The mode of a setting value, or UNKNOWN.
	 */
	public static PreferredNetworkMode fromValue(int value)
	{
		// Negative inputs skip the search, so fromValue(-32768) or fromValue(-16384) gives
		// UNKNOWN, never ERROR or NOT_PERFORMED; a caller wanting those markers must pick them
		// directly.
		if (value >= 0)
		{
			for (PreferredNetworkMode mode : values())
			{
				if (mode.value == value)
				{
					return mode;
				}
			}
		}
		// Values above 33, e.g. 34, also fall through to here.
		return UNKNOWN;
	}
}

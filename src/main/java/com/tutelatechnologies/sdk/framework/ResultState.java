/*
 * Constants carry technology class codes; fromCode maps a stored int back by linear search, and
 * fromDataNetworkType groups each DataNetworkType into a class with a switch.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Technology class of a cell: 2G (GSM family), 3G (UMTS family), 4G (LTE), 5G (NR), CDMA (CDMA
 * and EV-DO) and TD-SCDMA. NOT_PERFORMED (-16384) marks a record that was never read.
 */
public enum ResultState
{
	NOT_PERFORMED(-16384),
	UNKNOWN(0),
	_2G(2),
	_3G(3),
	_4G(4),
	_5G(5),
	CDMA(6),
	TD_SCDMA(7);

	private final int value;

	ResultState(int value)
	{
		this.value = value;
	}

	public int toValue()
	{
		return value;
	}

	/**
	 * The class with this value, or UNKNOWN.
	 */
	public static ResultState fromCode(int value)
	{
		// NOT_PERFORMED is searched too, so fromCode(-16384) returns it; any other unlisted value,
		// such as 1 or 8, returns UNKNOWN.
		for (ResultState state : values())
		{
			if (state.value == value)
			{
				return state;
			}
		}
		return UNKNOWN;
	}

	/**
	 * The class of a network type. FIVEG_LTE counts as 4G (its serving cell is LTE) and
	 * FIVEG_UNKNOWN as 5G; IWLAN, UNKNOWN and null give UNKNOWN.
	 */
	public static ResultState fromDataNetworkType(DataNetworkType type)
	{
		if (type == null)
		{
			return UNKNOWN;
		}
		switch (type)
		{
			case GPRS:
			case EDGE:
			case GSM:
			case IDEN:
				return _2G;
			case UMTS:
			case HSDPA:
			case HSUPA:
			case HSPA:
			case HSPAP:
				return _3G;
			case LTE:
			case LTE_CA:
			case FIVEG_LTE:
				return _4G;
			case NR_5G:
			case FIVEG_UNKNOWN:
				return _5G;
			case CDMA:
			case EVDO0:
			case EVDOA:
			case EVDOB:
			case XRTT:
			case EHRPD:
				return CDMA;
			case TD_SCDMA:
				return TD_SCDMA;
			// Types not named in a case, IWLAN and UNKNOWN among them, reach here, and so does any
			// DataNetworkType constant added without a matching case.
			default:
				return UNKNOWN;
		}
	}
}

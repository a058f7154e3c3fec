/*
 * Constants mirror CellInfo connection status codes next to two SDK markers; fromConnectionStatus
 * maps a raw status with a switch on the CellInfo constants.
 */
package com.tutelatechnologies.sdk.framework;

import android.telephony.CellInfo;

/**
 * Connection status of a cell, coded as CellInfo.CONNECTION_*. NOT_PERFORMED (-16384) when not
 * read, ERROR (-32768) when the read failed.
 */
public enum RequestTagHolder
{
	NOT_PERFORMED(-16384),
	ERROR(-32768),
	NONE(CellInfo.CONNECTION_NONE),
	PRIMARY_SERVING(CellInfo.CONNECTION_PRIMARY_SERVING),
	SECONDARY_SERVING(CellInfo.CONNECTION_SECONDARY_SERVING),
	UNKNOWN(CellInfo.CONNECTION_UNKNOWN);

	private final int value;

	RequestTagHolder(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * The status of CellInfo.getCellConnectionStatus(); other values give UNKNOWN.
	 */
	public static RequestTagHolder fromConnectionStatus(int status)
	{
		switch (status)
		{
			case CellInfo.CONNECTION_NONE:
				return NONE;
			case CellInfo.CONNECTION_PRIMARY_SERVING:
				return PRIMARY_SERVING;
			case CellInfo.CONNECTION_SECONDARY_SERVING:
				return SECONDARY_SERVING;
			// Any unrecognised status, the negative markers included, returns UNKNOWN, so this
			// switch never yields NOT_PERFORMED or ERROR.
			default:
				return UNKNOWN;
		}
	}
}

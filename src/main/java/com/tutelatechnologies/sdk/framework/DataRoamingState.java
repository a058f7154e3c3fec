/*
 * Pairs the mobile data and data roaming settings into one reported int code from 1 to 8, read
 * through getValue.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Mobile data on, off or unreadable ("unsupported") combined with data roaming on, off or
 * unreadable. 0 (no constant) stands for neither being readable.
 */
public enum DataRoamingState
{
	DATA_ON_ROAMING_UNSUPPORTED(1),
	DATA_OFF_ROAMING_UNSUPPORTED(2),
	DATA_ON_ROAMING_OFF(3),
	DATA_OFF_ROAMING_OFF(4),
	DATA_ON_ROAMING_ON(5),
	DATA_OFF_ROAMING_ON(6),
	DATA_UNSUPPORTED_ROAMING_OFF(7),
	DATA_UNSUPPORTED_ROAMING_ON(8);

	/**
	 * Each code is fixed per constant, so reordering the constants does not change stored values.
	 */
	private final int value;

	DataRoamingState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}

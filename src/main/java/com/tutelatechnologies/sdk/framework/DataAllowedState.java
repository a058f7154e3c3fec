/*
 * Maps whether mobile data is allowed onto the int value getValue reports; no constant carries 0.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Whether mobile data is allowed (TelephonyManager.isDataConnectionAllowed): 1 not allowed, 2
 * allowed. ERROR (-32768) when the read failed, NOT_PERFORMED (-16384) when not read.
 */
public enum DataAllowedState
{
	NOT_PERFORMED(-16384),
	ERROR(-32768),
	NOT_ALLOWED(1),
	ALLOWED(2);

	private final int value;

	DataAllowedState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}

/*
 * Fixed int codes for a connection's metered state, read through getValue; the enum holds no
 * lookup logic.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Whether the connection is metered: 0 unknown, 1 not metered, 2 metered; NOT_PERFORMED (-16384)
 * when not read.
 */
public enum MeteredState
{
	NOT_PERFORMED(-16384),
	UNKNOWN(0),
	NOT_METERED(1),
	METERED(2);

	private final int value;

	MeteredState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}

/*
 * Plain int codes for the NR bearer status, each read back through getValue; the enum has no
 * lookup from a raw value.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * NR bearer status of the data registration: none (0), frequency range 1 (1) or 2 (2), as the
 * platform's NrBearerStatus reports them. UNKNOWN (-1) for any other reported value, ERROR
 * (-32768) when it could not be read, NOT_PERFORMED (-16384) when not read.
 */
public enum NrBearerState
{
	NOT_PERFORMED(-16384),
	ERROR(-32768),
	UNKNOWN(-1),
	NONE(0),
	FREQUENCY_RANGE_1(1),
	FREQUENCY_RANGE_2(2);

	private final int value;

	NrBearerState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}

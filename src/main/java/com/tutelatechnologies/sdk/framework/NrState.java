/*
 * Constants carry NR state codes; fromName maps a state name taken from ServiceState text to a
 * constant, ignoring case.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * NR (5G NSA) state of an LTE connection, coded as Android's NetworkRegistrationInfo NR_STATE_*
 * values. UNKNOWN (-1) when no state could be told; NOT_PERFORMED (-16384) when not read.
 */
public enum NrState
{
	NOT_PERFORMED(-16384),
	UNKNOWN(-1),
	NONE(0),
	RESTRICTED(1),
	NOT_RESTRICTED(2),
	CONNECTED(3);

	private final int value;

	NrState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * The state of a NR_STATE_* name as ServiceState prints it ("NONE", "RESTRICTED",
	 * "NOT_RESTRICTED", "CONNECTED"), or UNKNOWN.
	 */
	public static NrState fromName(String name)
	{
		if (name != null)
		{
			for (NrState state : values())
			{
				// The value >= 0 test keeps the markers out, so the text "NOT_PERFORMED" gives
				// UNKNOWN rather than the marker, while "connected" still gives CONNECTED.
				if (state.value >= 0 && state.name().equalsIgnoreCase(name))
				{
					return state;
				}
			}
		}
		return UNKNOWN;
	}
}

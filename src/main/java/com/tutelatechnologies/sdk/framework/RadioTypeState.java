/*
 * A single marker constant whose int value is read through getValue; no other states or logic.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Radio type of a network state; only the not-performed marker (-16384) is set anywhere.
 */
public enum RadioTypeState
{
	NOT_PERFORMED(-16384);

	private final int value;

	RadioTypeState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}

package com.tutelatechnologies.sdk.framework;

/**
 * Signal level of a network state; only the not-performed marker (-16384) is set anywhere.
 */
public enum SignalLevelState
{
	NOT_PERFORMED(-16384);

	private final int value;

	SignalLevelState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}

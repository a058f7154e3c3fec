package com.tutelatechnologies.sdk.framework;

/**
 * Signal quality class of a network state; only the not-performed marker (-16384) is set anywhere.
 */
public enum SignalQualityState
{
	NOT_PERFORMED(-16384);

	private final int value;

	SignalQualityState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}

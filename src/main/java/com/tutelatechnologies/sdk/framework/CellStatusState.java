/*
 * A single-constant enum; getValue exposes -16384 as the marker stored when no cell status was
 * taken.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Cell status of a network state; only the not-performed marker (-16384) is set anywhere.
 */
public enum CellStatusState
{
	NOT_PERFORMED(-16384);

	private final int value;

	CellStatusState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}

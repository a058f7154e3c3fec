/*
 * One marker constant whose code is read through getCode; no other state exists.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Whether a measurement was made; only the not-performed marker (-16384) is used.
 */
public enum PerformState
{
	NOT_PERFORMED(-16384);

	private final int code;

	PerformState(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}

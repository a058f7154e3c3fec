/*
 * Maps the host app's visibility to stored int codes: getValue writes a code and fromValue reads
 * it back. Any unmatched code, e.g. 7, falls back to UNKNOWN.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Whether the host app is in the foreground or the background; UNKNOWN before it is known.
 */
public enum AppState
{
	UNKNOWN(0),
	FOREGROUND(1),
	BACKGROUND(2);

	private final int value;

	AppState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * The name written in log lines.
	 */
	public String getName()
	{
		return name();
	}

	/**
	 * The state with this value, or UNKNOWN.
	 */
	public static AppState fromValue(int value)
	{
		for (AppState state : values())
		{
			if (state.value == value)
			{
				return state;
			}
		}
		return UNKNOWN;
	}
}

/*
 * Gives a measurement sample's status an integer code; its one constant is the negative marker.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Status of a measurement sample; only the not-performed marker (-16384) is set anywhere.
 */
public enum TestStatus
{
	NOT_PERFORMED(-16384);

	private final int code;

	TestStatus(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}

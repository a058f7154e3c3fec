/*
 * Assigns integer codes to measurement and video link outcomes; the negative code means none was
 * made.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Outcome of a measurement or of a video link resolution; NOT_PERFORMED (-16384) until one is
 * made.
 */
public enum TestResult
{
	NOT_PERFORMED(-16384),
	READ_EXCEPTION(1),
	UNABLE_TO_EXTRACT_URL(2);

	private final int code;

	TestResult(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}

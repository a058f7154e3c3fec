/*
 * Maps a cell's closed subscriber group restriction onto the int code reported for it through
 * getCode.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Whether a cell is restricted to a closed subscriber group (CSG); NOT_PERFORMED (-16384) when
 * not read.
 */
public enum CsgState
{
	CSG_NOT_PERFORMED(-16384),
	CSG_NOT_RESTRICTED(0),
	CSG_RESTRICTED(1);

	private final int code;

	CsgState(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}

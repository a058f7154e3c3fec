package com.tutelatechnologies.sdk.framework;

/**
 * Status code of a test report record (ConnReportData.status); a record starts as ERROR until
 * something sets it.
 */
public enum d0_2
{
	ERROR(-32768);

	private final int code;

	d0_2(int code)
	{
		this.code = code;
	}

	public int gF()
	{
		return code;
	}
}

/*
 * One constant, ERROR, whose int code is read through getCode; the enum has no lookup or other
 * states.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Status code of a test report record (ConnReportData.status); a record starts as ERROR until
 * something sets it.
 */
public enum ReportStatus
{
	ERROR(-32768);

	private final int code;

	ReportStatus(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}

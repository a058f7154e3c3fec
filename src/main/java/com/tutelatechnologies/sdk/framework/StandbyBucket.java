/*
 * Maps app standby buckets to integer codes: the platform's values from ACTIVE to RESTRICTED, with
 * negative codes marking a lookup not performed or one that failed.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * App standby bucket codes: the UsageStatsManager.STANDBY_BUCKET_* values, plus the SDK's
 * not-performed and error markers and UNKNOWN for a bucket not listed here.
 */
public enum StandbyBucket
{
	NOT_PERFORMED(-16384),
	ERROR(-32768),
	UNKNOWN(0),
	ACTIVE(10),
	WORKING_SET(20),
	FREQUENT(30),
	RARE(40),
	RESTRICTED(45);

	private final int code;

	StandbyBucket(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}

/*
 * Fixed priority codes, one per constant, read through getCode; LocationPriorityMapper turns a
 * configured int back into a constant by matching these codes.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The accuracy asked of location updates, with the Play Services priority code each stands for.
 */
public enum LocationPriority
{
	PRIORITY_HIGH_ACCURACY(100),
	PRIORITY_BALANCED_POWER_ACCURACY(102),
	PRIORITY_LOW_POWER(104),
	PRIORITY_NO_POWER(105);

	private final int code;

	LocationPriority(int code)
	{
		this.code = code;
	}

	/**
	 * The Play Services priority code, as LocationRequest.setPriority takes it.
	 */
	public int getCode()
	{
		return this.code;
	}
}

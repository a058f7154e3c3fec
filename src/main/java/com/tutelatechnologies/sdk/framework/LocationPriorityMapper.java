/*
 * Turns an int setting into a LocationPriority by a linear search over the enum's codes, with a
 * fixed fallback.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Maps the configured location priority onto LocationPriority.
 */
public final class LocationPriorityMapper
{
	/**
	 * The priority whose Play Services code is the configured value; an unknown or unset value
	 * gives PRIORITY_BALANCED_POWER_ACCURACY, the location service's default.
	 */
	public static LocationPriority fromConfigured(int configured)
	{
		for(LocationPriority priority : LocationPriority.values())
		{
			if(priority.getCode() == configured)
			{
				return priority;
			}
		}
		// A configured 0 or 101 matches no code and lands here, as does any other unlisted value.
		return LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;
	}
}

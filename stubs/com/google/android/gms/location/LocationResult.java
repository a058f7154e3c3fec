/*
 * Stand-in for com.google.android.gms.location.LocationResult (Google Play Services, which no
 * registry here serves): one fix delivered to a LocationCallback.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Holds one fix only; the library's class holds a list.
 */
public final class LocationResult
{
	private final Location location;

	public LocationResult(Location location)
	{
		this.location = location;
	}

	public Location getLastLocation()
	{
		return this.location;
	}
}

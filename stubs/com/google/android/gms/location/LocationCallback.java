/*
 * Stand-in for com.google.android.gms.location.LocationCallback (Google Play Services, which no
 * registry here serves).
 */
package com.google.android.gms.location;

public abstract class LocationCallback
{
	/**
	 * Called when a location provider is enabled or disabled.
	 */
	public void onLocationAvailability(LocationAvailability availability)
	{
	}

	public void onLocationResult(LocationResult result)
	{
	}
}

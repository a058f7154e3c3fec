/*
 * Stand-in for com.google.android.gms.location.LocationAvailability (Google Play Services, which
 * no registry here serves).
 */
package com.google.android.gms.location;

public final class LocationAvailability
{
	private final boolean available;

	public LocationAvailability(boolean available)
	{
		this.available = available;
	}

	/**
	 * Whether a location provider other than the passive one is enabled.
	 */
	public boolean isLocationAvailable()
	{
		return this.available;
	}
}

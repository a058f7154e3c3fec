/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Google Play Services, which no
 * registry here serves): the intervals, priority and smallest displacement of location updates.
 */
package com.google.android.gms.location;

public final class LocationRequest
{
	long interval = 3600000L;
	long fastestInterval = 600000L;
	int priority = 102;
	/**
	 * The smallest displacement in metres (setSmallestDisplacement in the real library).
	 */
	public float zzg = 0.0f;

	public LocationRequest()
	{
	}

	/**
	 * The wished-for time between updates, in milliseconds.
	 */
	public LocationRequest setInterval(long millis)
	{
		this.interval = millis;
		return this;
	}

	/**
	 * The shortest time between two delivered updates, in milliseconds.
	 */
	public LocationRequest setFastestInterval(long millis)
	{
		this.fastestInterval = millis;
		return this;
	}

	/**
	 * 100 high accuracy, 102 balanced power, 104 low power, 105 no power.
	 */
	public LocationRequest setPriority(int priority)
	{
		// Stores any int, unlike the library, which throws IllegalArgumentException for an unknown
		// priority.
		this.priority = priority;
		return this;
	}
}

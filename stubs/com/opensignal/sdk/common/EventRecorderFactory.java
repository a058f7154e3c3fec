/*
 * Stand-in for com.opensignal.sdk.common.EventRecorderFactory (a library no registry here serves):
 * only the static a(...) that GoogleLocationService calls with each new fix. It keeps the last fix
 * it is given.
 */
package com.opensignal.sdk.common;

public final class EventRecorderFactory
{
	/**
	 * The last fix given to a(...): {lat, lng, alt, speed, bearing, acc, vAcc}; null before the
	 * first.
	 */
	public static volatile double[] lastFix;
	public static volatile long lastElapsedNanos;
	public static volatile long lastWallMillis;

	/**
	 * Records a location fix: coordinates, altitude, speed, bearing, horizontal and vertical
	 * accuracy, and the fix's boot-relative nanoseconds and wall-clock milliseconds.
	 */
	public static synchronized void a(double lat, double lng, double alt, double speed, double bearing, double acc, double vAcc, long elapsedNanos, long wallMillis)
	{
		lastFix = new double[]{lat, lng, alt, speed, bearing, acc, vAcc};
		lastElapsedNanos = elapsedNanos;
		lastWallMillis = wallMillis;
	}
}

/*
 * Accepts a snapshot only when it exists, has a status and has a positive timestamp, so zero and
 * the negative unset markers are rejected.
 */
package com.tutelatechnologies.sdk.framework;

import app.telemetry.QosSnapshot;

/**
 * Tells whether a connection snapshot can be stored as a new Connection row.
 */
public final class ConnectionValidator
{
	/**
	 * A snapshot is valid when it has a connection type and a time (the -16384 and -32768
	 * markers of an unset time are not one).
	 */
	public static boolean isValid(QosSnapshot snapshot)
	{
		return snapshot != null && snapshot.status != null && snapshot.timeStamp > 0L;
	}
}

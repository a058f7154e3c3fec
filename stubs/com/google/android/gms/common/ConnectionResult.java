/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play Services, which no
 * registry here serves): the outcome of a failed GoogleApiClient connection.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult
{
	/**
	 * The error code (getErrorCode() in the real library); the stand-in client sets 1 (service
	 * missing) when the device has no LocationManager.
	 */
	public int zzb;

	public boolean hasResolution()
	{
		return getResolution() != null;
	}

	/**
	 * A missing LocationManager is nothing the user can resolve, so the stand-in never has a
	 * resolution.
	 */
	public PendingIntent getResolution()
	{
		return null;
	}
}

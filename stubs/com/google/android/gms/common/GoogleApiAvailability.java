/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play Services, which no
 * registry here serves): only the version constant the location code reads.
 */
package com.google.android.gms.common;

public final class GoogleApiAvailability
{
	/**
	 * The Play Services library version the code is built against. From 11717000 on, the location
	 * code takes the FusedLocationProviderClient path; below it, the GoogleApiClient path. Not
	 * final (unlike the real constant), so that it is read at run time and either path can run.
	 */
	public static int GOOGLE_PLAY_SERVICES_VERSION_CODE = 11717000;
}

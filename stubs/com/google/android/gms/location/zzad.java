/*
 * Stand-in for com.google.android.gms.location.zzad (Google Play Services, which no registry here
 * serves): the remote call that reads the location availability (getLocationAvailability() in the
 * real library).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.internal.RemoteCall;

public final class zzad
{
	public static final RemoteCall<FusedLocationProviderClient, LocationAvailability> zza = new RemoteCall<FusedLocationProviderClient, LocationAvailability>()
	{
		@Override
		public LocationAvailability accept(FusedLocationProviderClient client)
		{
			return new LocationAvailability(FusedLocationProviderClient.isAvailable(client.locationManager));
		}
	};
}

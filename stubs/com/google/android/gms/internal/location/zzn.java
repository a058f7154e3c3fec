/*
 * Stand-in for com.google.android.gms.internal.location.zzn (Google Play Services, which no
 * registry here serves): the legacy removal of location updates, run by GoogleApiClient.execute
 * through a FusedLocationProviderClient on the client's context.
 */
package com.google.android.gms.internal.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;

public final class zzn implements Runnable
{
	private final GoogleApiClient client;
	private final LocationCallback callback;

	public zzn(GoogleApiClient client, LocationCallback callback)
	{
		this.client = client;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		new FusedLocationProviderClient(this.client.getContext()).removeLocationUpdates(this.callback);
	}
}

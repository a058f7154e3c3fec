/*
 * Stand-in for com.google.android.gms.internal.location.zzt (Google Play Services, which no
 * registry here serves): the legacy request for location updates, run by GoogleApiClient.execute
 * through a FusedLocationProviderClient on the client's context.
 */
package com.google.android.gms.internal.location;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

public final class zzt implements Runnable
{
	private final GoogleApiClient client;
	private final LocationRequest request;
	private final LocationCallback callback;
	private final Looper looper;

	public zzt(GoogleApiClient client, LocationRequest request, LocationCallback callback, Looper looper)
	{
		this.client = client;
		this.request = request;
		this.callback = callback;
		this.looper = looper;
	}

	@Override
	public void run()
	{
		new FusedLocationProviderClient(this.client.getContext()).requestLocationUpdates(this.request, this.callback, this.looper);
	}
}

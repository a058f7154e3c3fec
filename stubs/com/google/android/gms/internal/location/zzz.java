/*
 * Stand-in for com.google.android.gms.internal.location.zzz (Google Play Services, which no
 * registry here serves): the legacy FusedLocationApi; its last location is that of a
 * FusedLocationProviderClient on the GoogleApiClient's context.
 */
package com.google.android.gms.internal.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

public final class zzz implements FusedLocationProviderApi
{
	public Location getLastLocation(GoogleApiClient client)
	{
		final Location[] last = new Location[1];
		new FusedLocationProviderClient(client.getContext()).getLastLocation().addOnSuccessListener(new Executor()
		{
			@Override
			public void execute(Runnable command)
			{
				command.run();
			}
		}, new OnSuccessListener<Location>()
		{
			@Override
			public void onSuccess(Location location)
			{
				last[0] = location;
			}
		});
		return last[0];
	}
}

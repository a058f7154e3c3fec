/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play Services,
 * which no registry here serves). It hands the work on to Android's own LocationManager: the last
 * known location, updates from the provider that fits the request's priority on the given looper,
 * their removal, and availability from the enabled providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient
{
	/**
	 * The registration of each callback, shared by all clients so that any client removes it.
	 */
	private static final Map<LocationCallback, Registration> registrations = new HashMap<>();

	final LocationManager locationManager;

	public FusedLocationProviderClient(Context context)
	{
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest last known location of the enabled providers; null when there is none or location
	 * permission is missing.
	 */
	public Task<Location> getLastLocation()
	{
		Location newest = null;
		try
		{
			for(String provider : this.locationManager.getProviders(true))
			{
				Location location = this.locationManager.getLastKnownLocation(provider);
				if(location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos()))
				{
					newest = location;
				}
			}
		}
		catch(SecurityException e)
		{
			newest = null;
		}
		return new Task<>(newest);
	}

	/**
	 * Runs the call at once on the calling thread and wraps its result in a finished Task, whereas
	 * the library's doRead passes the call to Google Play services and completes the Task later.
	 */
	public <R> Task<R> doRead(TaskApiCall<FusedLocationProviderClient, R> call)
	{
		return new Task<>(call.doExecute(this));
	}

	/**
	 * Asks the provider that fits the priority for updates every interval (and smallest
	 * displacement), delivered to the callback on the looper, never two within the fastest
	 * interval. A callback already registered is registered anew.
	 */
	public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper)
	{
		Registration registration = new Registration(this.locationManager, callback, request.fastestInterval);
		Registration previous;
		synchronized(registrations)
		{
			previous = registrations.put(callback, registration);
		}
		if(previous != null)
		{
			previous.manager.removeUpdates(previous);
		}
		this.locationManager.requestLocationUpdates(providerFor(request.priority), request.interval, request.zzg, registration, looper);
		return new Task<>(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback)
	{
		Registration registration;
		synchronized(registrations)
		{
			registration = registrations.remove(callback);
		}
		if(registration != null)
		{
			registration.manager.removeUpdates(registration);
		}
		return new Task<>(null);
	}

	/**
	 * Whether a provider other than the passive one is enabled.
	 */
	static boolean isAvailable(LocationManager manager)
	{
		for(String provider : manager.getProviders(true))
		{
			if(!LocationManager.PASSIVE_PROVIDER.equals(provider))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * High accuracy prefers GPS, balanced and low power the network provider, no power the passive
	 * one. The first enabled candidate is taken, else the first the device has.
	 */
	private String providerFor(int priority)
	{
		String[] candidates;
		switch(priority)
		{
			case 100:
				candidates = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
				break;
			case 104:
				candidates = new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
				break;
			case 105:
				candidates = new String[]{LocationManager.PASSIVE_PROVIDER};
				break;
			default:
				candidates = new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER};
				break;
		}
		List<String> all = this.locationManager.getAllProviders();
		for(String candidate : candidates)
		{
			if(all.contains(candidate) && this.locationManager.isProviderEnabled(candidate))
			{
				return candidate;
			}
		}
		for(String candidate : candidates)
		{
			if(all.contains(candidate))
			{
				return candidate;
			}
		}
		return candidates[0];
	}

	/**
	 * Passes the provider's fixes and its enabling and disabling on to one callback.
	 */
	private static final class Registration implements LocationListener
	{
		final LocationManager manager;
		final LocationCallback callback;
		final long fastestInterval;
		long lastDelivered = -1;

		Registration(LocationManager manager, LocationCallback callback, long fastestInterval)
		{
			this.manager = manager;
			this.callback = callback;
			this.fastestInterval = fastestInterval;
		}

		@Override
		public void onLocationChanged(Location location)
		{
			long now = SystemClock.elapsedRealtime();
			if(this.lastDelivered >= 0 && now - this.lastDelivered < this.fastestInterval)
			{
				return;
			}
			this.lastDelivered = now;
			// Each result carries exactly one fix here, whereas the library's LocationResult can
			// batch several.
			this.callback.onLocationResult(new LocationResult(location));
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			this.callback.onLocationAvailability(new LocationAvailability(isAvailable(this.manager)));
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			this.callback.onLocationAvailability(new LocationAvailability(isAvailable(this.manager)));
		}
	}
}

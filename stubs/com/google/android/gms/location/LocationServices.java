/*
 * Stand-in for com.google.android.gms.location.LocationServices (Google Play Services, which no
 * registry here serves): the location API token and the legacy fused location API.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.internal.location.zzz;

public final class LocationServices
{
	public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();
	public static final FusedLocationProviderApi FusedLocationApi = new zzz();
}

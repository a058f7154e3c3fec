/*
 * Stand-in for com.google.android.gms.common.api.Api (Google Play Services, which no registry here
 * serves): the type of LocationServices.API, which SdkInitializer's start check reads.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions>
{
	public interface ApiOptions
	{
		final class NoOptions implements ApiOptions
		{
		}
	}
}

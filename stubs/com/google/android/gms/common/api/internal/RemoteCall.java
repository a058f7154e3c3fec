/*
 * Stand-in for com.google.android.gms.common.api.internal.RemoteCall (Google Play Services, which
 * no registry here serves): the work of a TaskApiCall, done on the client it is given.
 */
package com.google.android.gms.common.api.internal;

public interface RemoteCall<A, R>
{
	/**
	 * Play Services' accept instead takes a TaskCompletionSource and returns nothing.
	 */
	R accept(A client);
}

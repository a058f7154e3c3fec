/*
 * Stand-in for com.google.android.gms.common.api.internal.TaskApiCall (Google Play Services, which
 * no registry here serves): a call a client reads through doRead, built from its RemoteCall.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.internal.Preconditions;

public class TaskApiCall<A, R>
{
	private final RemoteCall<A, R> remoteCall;

	private TaskApiCall(RemoteCall<A, R> remoteCall)
	{
		this.remoteCall = remoteCall;
	}

	/**
	 * Runs the call on the client and returns its result.
	 */
	public R doExecute(A client)
	{
		// Runs synchronously; Play Services' doExecute passes its result to a TaskCompletionSource
		// instead.
		return this.remoteCall.accept(client);
	}

	public static class Builder<A, R>
	{
		public RemoteCall<A, R> zaa;
		/**
		 * The method key; the stand-in calls no remote service, so it has no use for it.
		 */
		public int zad;

		public Builder()
		{
		}

		public TaskApiCall<A, R> build()
		{
			Preconditions.checkNotNull(this.zaa, "execute parameter required");
			return new TaskApiCall<>(this.zaa);
		}
	}
}

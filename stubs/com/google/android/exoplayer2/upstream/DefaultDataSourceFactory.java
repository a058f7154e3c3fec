/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.upstream.DefaultDataSourceFactory,
 * 2.13-2.16), which no registry here serves: it holds what it is given; no data source is made.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * The default data source factory: a context, the user agent of its HTTP requests and an optional
 * transfer listener.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory
{
	private final Context context;
	private final String userAgent;
	private final TransferListener listener;

	public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener)
	{
		this.context = context;
		this.userAgent = userAgent;
		this.listener = listener;
	}
}

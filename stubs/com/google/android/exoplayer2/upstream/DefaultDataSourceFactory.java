/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.upstream.DefaultDataSourceFactory,
 * 2.13-2.16), which no registry here serves: no data source is made.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * The default data source factory, made from a context, the user agent of its HTTP requests and an
 * optional transfer listener.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory
{
	/**
	 * Ignores its arguments, unlike ExoPlayer, which builds sources.
	 */
	public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener)
	{
	}
}

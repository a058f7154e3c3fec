/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.upstream.DataSource, 2.13-2.16), which no
 * registry here serves: only the type and its Factory type; no data is read.
 */
package com.google.android.exoplayer2.upstream;

/**
 * A source of media data.
 */
public interface DataSource
{
	/**
	 * Makes data sources.
	 */
	interface Factory
	{
	}
}

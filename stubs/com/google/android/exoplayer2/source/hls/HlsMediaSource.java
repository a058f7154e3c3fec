/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.source.hls.HlsMediaSource, 2.13-2.16),
 * which no registry here serves: it holds its media item and data source factory; no playlist is
 * loaded and no player is rebuilt.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * An HLS media source: the item to play and the factory its playlist and segments would be read
 * through.
 */
public final class HlsMediaSource implements MediaSource
{
	private final MediaItem mediaItem;
	private final DataSource.Factory dataSourceFactory;

	private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory)
	{
		this.mediaItem = mediaItem;
		this.dataSourceFactory = dataSourceFactory;
	}

	@Override
	public MediaItem getMediaItem()
	{
		return mediaItem;
	}

	/**
	 * Makes HLS media sources that read through one data source factory.
	 */
	public static final class Factory
	{
		private final DataSource.Factory dataSourceFactory;

		public Factory(DataSource.Factory dataSourceFactory)
		{
			this.dataSourceFactory = dataSourceFactory;
		}

		public HlsMediaSource createMediaSource(MediaItem mediaItem)
		{
			return new HlsMediaSource(mediaItem, dataSourceFactory);
		}

		/**
		 * @deprecated use {@link #createMediaSource(MediaItem)} (removed in ExoPlayer 2.17)
		 */
		@Deprecated
		public HlsMediaSource createMediaSource(Uri uri)
		{
			return createMediaSource(MediaItem.fromUri(uri));
		}
	}
}

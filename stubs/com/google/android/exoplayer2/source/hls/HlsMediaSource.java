/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.source.hls.HlsMediaSource, 2.13-2.16),
 * which no registry here serves: it holds its media item; no playlist is loaded and no player is
 * rebuilt.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * An HLS media source: the item to play.
 */
public final class HlsMediaSource implements MediaSource
{
	private final MediaItem mediaItem;

	private HlsMediaSource(MediaItem mediaItem)
	{
		this.mediaItem = mediaItem;
	}

	@Override
	public MediaItem getMediaItem()
	{
		return mediaItem;
	}

	/**
	 * Makes HLS media sources, given the data source factory they would read through.
	 */
	public static final class Factory
	{
		/**
		 * The factory is ignored; ExoPlayer's HLS source reads its playlists and segments through
		 * it.
		 */
		public Factory(DataSource.Factory dataSourceFactory)
		{
		}

		public HlsMediaSource createMediaSource(MediaItem mediaItem)
		{
			return new HlsMediaSource(mediaItem);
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

/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.MediaItem, 2.13-2.16), which no registry
 * here serves: a media item made from a URI, holding it.
 */
package com.google.android.exoplayer2;

import android.net.Uri;

/**
 * A media item; it holds the URI it was made from.
 */
public final class MediaItem
{
	/** Where the media is played from. */
	public final PlaybackProperties playbackProperties;

	private MediaItem(PlaybackProperties playbackProperties)
	{
		this.playbackProperties = playbackProperties;
	}

	public static MediaItem fromUri(Uri uri)
	{
		// Holds only the URI; ExoPlayer's item also carries an ID and configurations.
		return new MediaItem(new PlaybackProperties(uri));
	}

	/**
	 * The playback location of a media item.
	 */
	public static final class PlaybackProperties
	{
		public final Uri uri;

		private PlaybackProperties(Uri uri)
		{
			this.uri = uri;
		}
	}
}

/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.source.MediaSource, 2.13-2.16), which no
 * registry here serves: the type of a media source and the item it plays; nothing is loaded.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

/**
 * A source of media for a player.
 */
public interface MediaSource
{
	/** The media item this source plays. */
	MediaItem getMediaItem();
}

/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.Format, 2.13-2.16), which no registry here
 * serves: only the fields the SDK reads.
 */
package com.google.android.exoplayer2;

/**
 * A media format: codecs, bitrate, frame rate and video size.
 */
public final class Format
{
	/** May be null. */
	public String codecs;
	/**
	 * Mutable here; ExoPlayer's fields are final.
	 */
	public int bitrate;
	public float frameRate;
	public int width;
	public int height;
}

/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.Format, 2.13-2.16), which no registry here
 * serves: only the fields the SDK reads, holding what it is given.
 */
package com.google.android.exoplayer2;

/**
 * A media format: codecs, bitrate, frame rate and video size.
 */
public final class Format
{
	/** May be null. */
	public final String codecs;
	public final int bitrate;
	public final float frameRate;
	public final int width;
	public final int height;

	public Format(String codecs, int bitrate, float frameRate, int width, int height)
	{
		this.codecs = codecs;
		this.bitrate = bitrate;
		this.frameRate = frameRate;
		this.width = width;
		this.height = height;
	}
}

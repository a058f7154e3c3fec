/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.Format, 2.13-2.16), which no registry here
 * serves: only the fields the SDK reads and the Builder that sets them.
 */
package com.google.android.exoplayer2;

/**
 * A media format: codecs, bitrate, frame rate and video size, as given to its Builder.
 */
public final class Format
{
	/** Value of an unset field. */
	public static final int NO_VALUE = -1;

	/** May be null. */
	public final String codecs;
	public final int averageBitrate;
	public final int peakBitrate;
	/** The peak bitrate when set, else the average bitrate. */
	public final int bitrate;
	public final float frameRate;
	public final int width;
	public final int height;

	private Format(Builder builder)
	{
		codecs = builder.codecs;
		averageBitrate = builder.averageBitrate;
		peakBitrate = builder.peakBitrate;
		bitrate = peakBitrate != NO_VALUE ? peakBitrate : averageBitrate;
		frameRate = builder.frameRate;
		width = builder.width;
		height = builder.height;
	}

	/**
	 * Builds a Format; every field not set stays NO_VALUE (codecs null).
	 */
	public static final class Builder
	{
		private String codecs;
		private int averageBitrate = NO_VALUE;
		private int peakBitrate = NO_VALUE;
		private float frameRate = NO_VALUE;
		private int width = NO_VALUE;
		private int height = NO_VALUE;

		public Builder setCodecs(String codecs)
		{
			this.codecs = codecs;
			return this;
		}

		public Builder setAverageBitrate(int averageBitrate)
		{
			this.averageBitrate = averageBitrate;
			return this;
		}

		public Builder setPeakBitrate(int peakBitrate)
		{
			this.peakBitrate = peakBitrate;
			return this;
		}

		public Builder setFrameRate(float frameRate)
		{
			this.frameRate = frameRate;
			return this;
		}

		public Builder setWidth(int width)
		{
			this.width = width;
			return this;
		}

		public Builder setHeight(int height)
		{
			this.height = height;
			return this;
		}

		public Format build()
		{
			return new Format(this);
		}
	}
}

/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.metadata.mp4.SlowMotionData, 2.13-2.16),
 * which no registry here serves: the slow-motion segment that the SDK reads.
 */
package com.google.android.exoplayer2.metadata.mp4;

/**
 * Slow-motion metadata of an MP4.
 */
public final class SlowMotionData
{
	/**
	 * One slow-motion segment: its start and end in milliseconds and its speed divisor.
	 */
	public static final class Segment
	{
		/**
		 * Mutable here; ExoPlayer's Segment fields are final.
		 */
		public long startTimeMs;
		public long endTimeMs;
		public int speedDivisor;
	}
}

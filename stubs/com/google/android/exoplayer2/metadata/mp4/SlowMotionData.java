/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.metadata.mp4.SlowMotionData, 2.13-2.16),
 * which no registry here serves: the slow-motion segments of an MP4, as given.
 */
package com.google.android.exoplayer2.metadata.mp4;

import java.util.List;

/**
 * Slow-motion metadata: a list of segments.
 */
public final class SlowMotionData
{
	public final List<Segment> segments;

	public SlowMotionData(List<Segment> segments)
	{
		this.segments = segments;
	}

	/**
	 * One slow-motion segment: its start and end in milliseconds and its speed divisor.
	 */
	public static final class Segment
	{
		public final long startTimeMs;
		public final long endTimeMs;
		public final int speedDivisor;

		public Segment(long startTimeMs, long endTimeMs, int speedDivisor)
		{
			this.startTimeMs = startTimeMs;
			this.endTimeMs = endTimeMs;
			this.speedDivisor = speedDivisor;
		}
	}
}

/*
 * Holds one video test's stop flag in an AtomicBoolean, so threads can set and read it without
 * locking.
 */
package com.tutelatechnologies.sdk.framework;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State of one running video test; stopRequested is set when the test must end (VideoStopTask sets
 * it when stopping the recorder failed).
 */
public class VideoSession
{
	public final AtomicBoolean stopRequested = new AtomicBoolean(false);
}

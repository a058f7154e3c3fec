/*
 * A single stop callback; TimedCollection's implementation writes the video test row.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The player/recorder of a video test; stop() ends playback and recording and may throw.
 */
public interface VideoRecorder
{
	void stop() throws Exception;
}

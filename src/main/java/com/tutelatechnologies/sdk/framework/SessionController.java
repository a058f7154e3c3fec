/*
 * Static session state: startSession and stopSession are synchronized on the class, flip
 * sessionRunning, set or clear RuntimeState.sessionInfo and stamp wall-clock times. Events go
 * straight to EventManager, and updateSession starts a session when the app returns to the
 * foreground and none runs.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.BackgroundTracker;
import app.telemetry.RuntimeState;

/**
 * The collection session of the running SDK: started on entering the foreground, its events handed
 * to EventManager, ended when the SDK stops or the phone shuts down.
 */
public final class SessionController
{
	private static volatile boolean sessionRunning = false;
	/**
	 * Both times stay -32768 until the first start or stop, and are not cleared between sessions,
	 * so sessionEndTime can be older than sessionStartTime while one runs.
	 */
	public static volatile long sessionStartTime = -32768L;
	public static volatile long sessionEndTime = -32768L;

	public static boolean isSessionRunning()
	{
		return sessionRunning;
	}

	/**
	 * Starts a session (RuntimeState.sessionInfo) while the framework runs.
	 */
	public static synchronized void startSession()
	{
		// A second start while one runs is ignored, and no session starts unless q0_2.running is
		// set.
		if (sessionRunning || !q0_2.running)
		{
			return;
		}
		RuntimeState.sessionInfo = new SessionInfo();
		sessionStartTime = System.currentTimeMillis();
		sessionRunning = true;
	}

	/**
	 * Ends the session; flush hands its pending events on first (as before a phone shutdown).
	 * The other three flags are the stop's (FrameworkController.stop) and are not used here.
	 */
	public static synchronized void stopSession(boolean flush, boolean flag2, boolean flag3, boolean flag4)
	{
		if (flush)
		{
			// The flush runs before sessionInfo is nulled, while the session is still marked
			// running.
			flushPending();
		}
		sessionRunning = false;
		RuntimeState.sessionInfo = null;
		sessionEndTime = System.currentTimeMillis();
	}

	/**
	 * Records an event of the session at time (ms), for the Connection row connectionId: it waits
	 * in EventManager (schedule, same arguments) for the next flush.
	 */
	public static void recordEvent(long time, boolean record, EventType type, int connectionId, Object extra)
	{
		EventManager.schedule(time, record, type, connectionId, extra);
	}

	/**
	 * Hands the pending events on (EventManager.flush).
	 */
	public static void flushPending()
	{
		EventManager.flush();
	}

	/**
	 * After a return from the background: keeps the deployment key, tracks the foreground
	 * (BackgroundTracker.updateState) and starts a session if none runs.
	 */
	public static void updateSession(Context context, String deploymentKey)
	{
		// A null or empty key leaves the stored tag unchanged.
		if (deploymentKey != null && !deploymentKey.equals(""))
		{
			RuntimeState.tag = deploymentKey;
		}
		BackgroundTracker.updateState(false, false);
		// This unsynchronized check only saves a call; startSession checks again under the lock.
		if (!sessionRunning)
		{
			startSession();
		}
	}
}

/*
 * Marks the service as serving, refreshes SdkStatus, runs SdkStartTask, then, only while still
 * serving, waits for the key check and copies q0_2.running into the service before
 * ServiceCheckTask.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.ServiceCheckTask;
import app.telemetry.SdkStartTask;

/**
 * The SDK service's work for one start (a job run or a start command): it starts the SDK with the
 * stored key (SdkStartTask), waits for that key check's answer, then lets the service end unless
 * the framework runs in it (ServiceCheckTask).
 */
public class ServiceStartJob implements Runnable
{
	/**
	 * How long the work waits for the key check (ms).
	 */
	public static final long CHECK_WAIT_MS = 60000L;

	public final TutelaSDKService service;

	public ServiceStartJob(TutelaSDKService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		service.serving = true;
		Context context = service.getApplicationContext();
		// A job may run in a new process, where nothing has decided yet whether the SDK may run.
		SdkStatus.update(context);
		new SdkStartTask(service).run();
		// If serving was cleared during the start task, the wait and the end check are both
		// skipped.
		if (service.serving)
		{
			q0_2.awaitStartCheck(CHECK_WAIT_MS);
			// Read after the wait, so the value reflects the key check's answer or the 60 s
			// timeout, whichever came first.
			service.frameworkRunning = q0_2.running;
			new ServiceCheckTask(service, false).run();
		}
	}
}

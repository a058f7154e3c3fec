/*
 * Runs the SDK's service work. Each start command marks the service as serving and queues a
 * ServiceStartJob on TaskRunner. endWork later closes that work by finishing any job in progress
 * and stopping the service. The volatile flags are shared with that job across threads, and
 * onDestroy clears the job and serving state.
 */
package com.tutelatechnologies.sdk.framework;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.content.Intent;
import android.os.Build;

import app.telemetry.JobBindingService;
import app.telemetry.TaskRunner;

/**
 * The SDK's service, declared in the host's manifest. From API 26 it runs as SdkInitializer's
 * periodic job (JobBindingService hands the job to ServiceStartJob); before, it is started with startService
 * and runs ServiceStartJob for each start.
 */
public class TutelaSDKService extends JobBindingService
{
	/**
	 * The parameters of the job being run, null outside a job.
	 */
	public volatile JobParameters jobParameters = null;
	/**
	 * A start (job or start command) is being served.
	 */
	public volatile boolean serving = false;
	/**
	 * The framework runs in this service, so it stays.
	 */
	public volatile boolean frameworkRunning = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		serving = true;
		TaskRunner.submit(new ServiceStartJob(this));
		// START_STICKY asks the system to recreate the service if it kills it after this start.
		return START_STICKY;
	}

	/**
	 * Ends the service's work: the job is finished (not rescheduled; the periodic job runs again
	 * in its next period) and the service stops.
	 */
	public synchronized void endWork()
	{
		// The parameters are read and cleared together inside the synchronized method, so a second
		// endWork finds null and never finishes the same job twice.
		JobParameters params = jobParameters;
		jobParameters = null;
		serving = false;
		frameworkRunning = false;
		if (params != null && Build.VERSION.SDK_INT > 25 && jobEngine != null)
		{
			try
			{
				((JobServiceEngine) jobEngine).jobFinished(params, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// stopSelf runs whether or not a job was finished, also below API 26.
		stopSelf();
	}

	@Override
	public void onDestroy()
	{
		jobParameters = null;
		serving = false;
		super.onDestroy();
	}
}

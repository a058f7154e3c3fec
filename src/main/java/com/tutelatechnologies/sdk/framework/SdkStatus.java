/*
 * Holds two volatile flags shared by the start path. prepare resets enabled, update sets it from
 * CommonUtils.canStartSdk, and clear or cancel drop it and call q0_2.stop; cancel also removes the
 * scheduled job. isServiceRunning reports whether that job is pending with the SDK's service
 * class. prepare must come before update, since prepare sets enabled back to false.
 */
package com.tutelatechnologies.sdk.framework;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import java.util.List;

import app.telemetry.RuntimeState;
import app.telemetry.SdkInitializer;

/**
 * The start state of the SDK from API 26, where its service runs as a periodic job: whether it may
 * run (enabled), whether the start has been decided (started), and whether its job is set up.
 */
public final class SdkStatus
{
	/**
	 * The id of the service's periodic job, as SdkInitializer schedules it.
	 */
	public static final int JOB_ID = 11195028;

	/**
	 * The SDK may run: set by update, cleared by clear and cancel.
	 */
	public static volatile boolean enabled = false;
	/**
	 * The start task has made its decision.
	 */
	public static volatile boolean started = false;

	/**
	 * Readies a start: keeps the application context and forgets an earlier decision.
	 */
	public static void prepare(Context context)
	{
		// The context is stored once per process; a later prepare with another context leaves the
		// stored one in place. The application context is preferred so the stored reference
		// outlives any activity.
		if (RuntimeState.context == null && context != null)
		{
			RuntimeState.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
		enabled = false;
	}

	/**
	 * Decides whether the SDK may run now (CommonUtils.canStartSdk).
	 */
	public static void update(Context context)
	{
		enabled = context != null && CommonUtils.canStartSdk();
	}

	/**
	 * The SDK may not run: the framework stops; its job stays set up for a later run.
	 */
	public static void clear(Context context)
	{
		enabled = false;
		q0_2.stop(context);
	}

	/**
	 * The start has failed: the framework stops and the service's job (API 26 on) is removed.
	 */
	public static void cancel(Context context)
	{
		clear(context);
		// Below API 26 there is no job to cancel, and a null context cannot reach JobScheduler;
		// clear has already run in either case.
		if (context == null || Build.VERSION.SDK_INT < 26)
		{
			return;
		}
		try
		{
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobScheduler != null)
			{
				jobScheduler.cancel(JOB_ID);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Whether the SDK service is running: from API 26 the service runs as the periodic job, so
	 * this is whether that job is set up for the service class (in this app's package when
	 * checkPackage is set). Before API 26 it is never a job.
	 */
	public static boolean isServiceRunning(Context context, boolean checkPackage)
	{
		if (context == null || Build.VERSION.SDK_INT < 26)
		{
			return false;
		}
		try
		{
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobScheduler == null)
			{
				return false;
			}
			// getAllPendingJobs lists the jobs this app has scheduled, so a periodic job counts as
			// running between its runs too.
			List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
			if (jobs == null)
			{
				return false;
			}
			for (JobInfo job : jobs)
			{
				// A match needs both the job id and the service class name; a job with the id but
				// another class, or with no service component, is skipped.
				if (job.getId() != JOB_ID || job.getService() == null
						|| !job.getService().getClassName().equals(SdkInitializer.serviceClass.getName()))
				{
					continue;
				}
				// With checkPackage false a component of that class name in any package matches;
				// with true its package must equal this app's.
				if (!checkPackage || job.getService().getPackageName().equals(context.getPackageName()))
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached when no job matches or a scheduler call throws, so a failure reads as not
		// running.
		return false;
	}
}

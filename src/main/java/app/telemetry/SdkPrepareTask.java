/*
 * run sets RuntimeState.context, which other code reads, including PhoneStateListenerMonitor's
 * listener when it is created. It also restores a stored deployment key into RuntimeState.tag and,
 * for a start by the host, resets the stored retry count through SdkPrefs.
 */
package app.telemetry;

import android.content.Context;

/**
 * Readies the process for a start, before the deployment key is asked for: the application
 * context in RuntimeState, the deployment key of an earlier passed check as RuntimeState.tag, and,
 * for a start by the host, a fresh count of the key registration's retries.
 */
public class SdkPrepareTask implements Runnable
{
	public final Context context;
	public final boolean hostStart;

	public SdkPrepareTask(Context context, boolean hostStart)
	{
		this.context = context;
		this.hostStart = hostStart;
	}

	@Override
	public void run()
	{
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		RuntimeState.context = app;

		String deploymentKey = SdkPrefs.getDeploymentKey(app);
		// A stored key is adopted only while RuntimeState.tag holds no key yet, so a tag already
		// set in this process is kept.
		if(deploymentKey != null && RuntimeState.tag.equals(""))
		{
			RuntimeState.tag = deploymentKey;
		}

		// A retry count left by a process that died during the registration would shorten the
		// new registration's retries.
		if(hostStart)
		{
			SdkPrefs.putString(app, null, "GetDKFromKeyRetryAttempts", "0");
		}
	}
}

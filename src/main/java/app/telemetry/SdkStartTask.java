package app.telemetry;

import com.tutelatechnologies.sdk.framework.TutelaSDKService;
import com.tutelatechnologies.sdk.framework.q0_2;
import com.tutelatechnologies.sdk.framework.SdkStatus;

/**
 * Task which attempts to start the SDK
 */
public class SdkStartTask implements Runnable
{
	public final TutelaSDKService service;

	public SdkStartTask(TutelaSDKService service)
	{
		this.service = service;
	}
	
	@Override
	public void run()
	{
		try
		{
			// Both branches end by setting SdkStatus.started. An exception skips that and stores NOT_STARTED
			// instead.
			if(SdkStatus.enabled)
			{
				q0_2.i(SdkPrefs.getLastKnownDeploymentKey(this.service.getApplicationContext()), this.service.getApplication(), true);
			}
			else
			{
				PrefStore.setStringPref(this.service.getApplicationContext(), "tut_sdk_state", "NOT_STARTED");
				SdkStatus.clear(this.service.getApplicationContext());

				this.service.endWork();
			}

			SdkStatus.started = true;
		}
		catch(Exception ex)
		{
			// Both outcomes of a failed start call c(), as the else branch does.
			this.service.endWork();
			PrefStore.setStringPref(this.service.getApplicationContext(), "tut_sdk_state", "NOT_STARTED");
		}
	}
}

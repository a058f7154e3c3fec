package app.telemetry;

import com.tutelatechnologies.sdk.framework.TutelaSDKService;

/**
 * Task which calls the service's c() when its flags allow it
 */
public class ServiceCheckTask implements Runnable
{
	public final TutelaSDKService service;
	public final boolean force;

	public ServiceCheckTask(TutelaSDKService service, boolean force)
	{
		this.service = service;
		this.force = force;
	}
	
	@Override
	public void run()
	{
		// endWork() runs only when serving is set and either frameworkRunning is clear or force is true.
		if (this.service.serving && (!this.service.frameworkRunning || force))
		{			
			this.service.endWork();
		}
	}
}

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
		// c() runs only when j is set and either l is clear or force is true.
		if (this.service.j && (!this.service.l || force))
		{			
			this.service.c();
		}
	}
}

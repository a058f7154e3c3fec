/*
 * Binds the service to the job scheduler on API 26 and later, through a lazily built
 * JobServiceEngine that hands each started job to TaskRunner.
 */
package app.telemetry;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tutelatechnologies.sdk.framework.TutelaSDKService;
import com.tutelatechnologies.sdk.framework.ServiceStartJob;

public abstract class JobBindingService extends Service {

    public Object jobEngine;

    @Override
    public final IBinder onBind(Intent intent) {
        // Below this API level onBind returns null, so no binder is offered.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (jobEngine == null) {
                jobEngine = new JobServiceEngine(this) {
                    @Override
                    public boolean onStartJob(JobParameters params) {
                        // The cast requires the concrete subclass to be TutelaSDKService, and the
                        // job parameters are stored on it before the job is queued.
                        TutelaSDKService service = (TutelaSDKService) JobBindingService.this;
                        service.jobParameters = params;
                        TaskRunner.submit(new ServiceStartJob(service));
                        // true tells the scheduler that work continues after this returns, while
                        // false from onStopJob asks for no reschedule.
                        return true;
                    }

                    @Override
                    public boolean onStopJob(JobParameters params) {
                        return false;
                    }
                };
            }
            return ((JobServiceEngine) jobEngine).getBinder();
        }
        return null;
    }
}

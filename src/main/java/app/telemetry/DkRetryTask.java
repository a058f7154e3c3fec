/*
 * Counts one more deployment-key registration attempt in the GetDKFromKeyRetryAttempts preference,
 * then retries registration with the request's context, description and prefix.
 */
package app.telemetry;

import android.content.Context;

public class DkRetryTask implements Runnable {

    public final SdkInitializer retryManager;
    public final PhoneRequest request;

    public DkRetryTask(SdkInitializer retryManager, PhoneRequest request) {
        this.retryManager = retryManager;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            Context context = this.request.context;
            int attempts = 0;
            String registerRetries = SdkPrefs
                    .getGlobalString(context, "GetDKFromKeyRetryAttempts");

            // With no saved count the first run writes 1; any exception, such as a non-numeric
            // saved count, ends the run without being rethrown.
            if (registerRetries != null) {
                attempts = Integer.parseInt(registerRetries);
            }

            attempts += 1;

            SdkPrefs.putString(context, null, "GetDKFromKeyRetryAttempts", String.valueOf(attempts));

            if (this.request.prefix != null) {
                DeploymentKeyRegistration.registerDeploymentKey(this.request.context, this.request.description, this.request.prefix);
            } else {
                DeploymentKeyRegistration.registerDeploymentKey(this.request.context, this.request.description, null);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
}

/*
 * Raises the stored DKRetryAttempts count, then starts an asynchronous deployment-key check with
 * the request's fields; any exception is only logged.
 */
package app.telemetry;

import android.content.Context;

public class TokenRetryTask implements Runnable
{
	public final PhoneRequest config;

	public TokenRetryTask(PhoneRequest config)
	{
		this.config = config;
	}

	@Override
	public void run()
	{
		try {
			Context ctx = config.context;

			int currentTries = 0;
			String dk_attempts = SdkPrefs.getGlobalString(ctx, "DKRetryAttempts");
			if( dk_attempts != null ) {
				currentTries = Integer.parseInt(dk_attempts);
			}

			// A missing count is taken as 0, so the first run stores "1", and a stored "2" becomes
			// "3"; the count rises before the check starts.
			currentTries++;
			SdkPrefs.putString(ctx, null, "DKRetryAttempts", String.valueOf(currentTries));

			DeploymentKeyRegistration.startCheckAsync(config.context, config.label, config.secure, config.verbose);
		}
		catch(Exception e) {
			ErrorLogger.logWarningWithCause("TNAT_SDK_Token_Check", e.getMessage(), e);
		}
	}
}

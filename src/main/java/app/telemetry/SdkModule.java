package app.telemetry;

import android.content.Context;

/**
 * The SDK as the host app sees it: one call starts it.
 */
public interface SdkModule
{
	/**
	 * Starts the SDK with the host's API key; application must be the host's Application.
	 */
	void initialize(String apiKey, Context application);
}

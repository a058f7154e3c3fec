/*
 * Reads the persisted DKRetryAttempts count and writes "0" when none is stored, so the first read
 * returns 0.
 */
package app.telemetry;

import android.content.Context;

public class RetryCounter
{

    // retry delays
    public static final int[] retryDelays = { 2000, 4000 };

    public static int readRetryAttempts(Context mContext)
    {
        int currentTries = 0;

        String dk_attempts = SdkPrefs.getGlobalString(mContext, "DKRetryAttempts");
        if( dk_attempts == null ) {
            SdkPrefs.putString(mContext, null, "DKRetryAttempts", "0");
            currentTries = 0;
        }
        else currentTries = Integer.parseInt(dk_attempts);

        return currentTries;
    }
}

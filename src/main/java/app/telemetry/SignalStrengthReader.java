/*
 * Reads signal strength from the telephony manager without using the subscription id, logging any
 * exception and returning null, which callers must handle.
 */
package app.telemetry;

import android.telephony.SignalStrength;

import com.tutelatechnologies.sdk.framework.LogLevel;
import app.util.ExceptionLogger;

public class SignalStrengthReader extends SubscriptionTelephony {

    @Override
    public SignalStrength getSignalStrength(long subscriptionId) {
        try {
            return getTelephonyManager().getSignalStrength();
        } catch (Exception e) {
            ExceptionLogger.appendMessageAndLog(e, new StringBuilder("Exception in telephonyManager.getSignalStrength()"), LogLevel.WARNING.code, "TUTelephonyManager", e);
            return null;
        }
    }
}

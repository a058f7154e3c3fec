package app.telemetry;

import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;

/**
 * TelephonyProvider.getInstance creates this class on API 24 to 27.
 */
public class SubscriptionTelephony extends PhoneStateListenerMonitor {
    /**
     * Sets the subscription ID which will be used to create the TelephonyManager.
     *
     * @param subId the subscription Id of the SIM to use or -1 to use the default SIM.
     * @return Returns whether the subId was changed or not.
     */
    @Override
    public boolean setSubscriptionId(int subId) {
        // Setting the same id returns false and keeps the cached manager.
        if (this.subscriptionId == subId) {
            return false;
        }

        // Clearing the cache makes getTelephonyManager build a manager for the new id on its next
        // call.
        this.telephonyManager = null;
        this.subscriptionId = subId;

        return true;
    }

    /**
     * Gets the TelephonyManager for the given subId from setSubscriptionId, or the default subscriptionId.
     *
     * @return Will return the TelephonyManager object.
     */
    @Override
    public TelephonyManager getTelephonyManager() throws NamedExporter {
        if (this.telephonyManager == null) {
            try {
                TelephonyManager manager = this.context.getSystemService(TelephonyManager.class);
                // An id of -1 uses the default manager as is. Any other id gets a per-subscription
                // manager; createForSubscriptionId needs API 24.
                this.telephonyManager = this.subscriptionId != -1 ? manager.createForSubscriptionId(this.subscriptionId) : manager;
            } catch (Exception error) {
                AppLogger.log(LogLevel.WARNING.code, "TUTelephonyManager", new StringBuilder("Exception while getting telephony service: ").append(error.getMessage()).toString(), error);
                String exceptionType = error.getClass().toString();
                // Both branches throw, and only the message differs. telephonyManager stays null,
                // so the next call tries again.
                if (!exceptionType.contains("DeadSystemException")) {
                    throw new NamedExporter(new StringBuilder("An Exception was thrown by TUTelephonyManager. Exception: ").append(error.getMessage()).toString());
                }

                throw new NamedExporter("DeadSystemException was thrown by TUTelephonyManager.");
            }
        }

        return this.telephonyManager;
    }
}

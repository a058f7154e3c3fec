/*
 * Abstract base for per-API-level telephony readers, covering cell info, cached radio state,
 * signal strength with a timeout, listening and polling control, call state and a TelephonyManager
 * per subscription. Subclasses share the context, the selected subscription and a lazily held
 * TelephonyManager. getInstance picks one subclass from the SDK level flags.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;


import com.tutelatechnologies.sdk.framework.NetworkType;

public abstract class TelephonyProvider {
    /**
     * Computed once at class load from Build.VERSION.SDK_INT.
     */
    public static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= 24;
    public static final boolean isPieOrLater = Build.VERSION.SDK_INT >= 28;
    public static final boolean isAndroid12OrLater = Build.VERSION.SDK_INT >= 31;
    public static TelephonyProvider instance = null;
    public final Context context;
    public int subscriptionId;
    public TelephonyManager telephonyManager;

    public TelephonyProvider() {
        // Read from RuntimeState at construction, so RuntimeState.context must be set before
        // getInstance first runs; a later change does not reach this object.
        this.context = RuntimeState.context;
        this.telephonyManager = null;
        // -1 selects the default subscription, as SubscriptionTelephony reads it.
        this.subscriptionId = -1;
    }

    /**
     * API 31 and up gets TelephonyStateMonitor (TelephonyCallback), 28 to 30 SignalStrengthReader,
     * 24 to 27 SubscriptionTelephony, and lower levels PhoneStateListenerMonitor. The first object
     * created is returned on every later call.
     */
    public static TelephonyProvider getInstance() {
        if (instance == null) {
            if (isAndroid12OrLater) {
                instance = new TelephonyStateMonitor();
            } else if (isPieOrLater) {
                instance = new SignalStrengthReader();
            } else if (isNougatOrLater) {
                instance = new SubscriptionTelephony();
            } else {
                instance = new PhoneStateListenerMonitor();
            }
        }

        return instance;
    }

    public abstract NetworkType getCellInfoProvider();

    public abstract RadioStateSnapshot getCache();

    public abstract SignalStrength getSignalStrength(long timeoutMs);

    public abstract boolean setSubscriptionId(int subId);

    public abstract void reset();

    public abstract void startListening();

    public abstract void stopListening();

    public abstract void stopPolling();

    public abstract TelephonyManager getTelephonyManager() throws NamedExporter;

    public abstract int getCallState();
}

/*
 * Tracks radio state from Android TelephonyCallback events and turns changes into connection
 * records or QoS snapshots. Four callback objects each hold a StateOwner that resolves to this
 * monitor, and they write straight into its public fields; the getters and getCache read those
 * same fields back. startListening registers the callbacks, stopListening removes them, and
 * stopPolling re-syncs the cell-location registration with the current permission. The
 * service-state and cell-location callbacks share firstUpdate, so the first event either one sees
 * only primes state and produces no record.
 */
package app.telemetry;

import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;


import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NrState;
import com.tutelatechnologies.sdk.framework.QosRecorder;

import java.util.concurrent.Executor;

import app.util.ExceptionLogger;

/** Watches carrier and signal events and tells the recorder when to capture a snapshot. */
public class TelephonyStateMonitor extends SignalStrengthReader {
    public ServiceState serviceState = null; // latest state from device for building connection
    public NetworkType overrideNetworkType = NetworkType.UNKNOWN; // carriers tweaks over the raw network like 5G NSA
    public DataNetworkType networkType = DataNetworkType.UNKNOWN; // raw network type like LTE or 5G
    public NrState nrState = NrState.NOT_PERFORMED; // NR state flag on LTE cellular
    /**
     * Set to false by the first service-state or cell-location event; reset does not set it back
     * to true.
     */
    public boolean firstUpdate = true; // flag for if this is the first time service state has been seen
    public int callState = TelephonyManager.CALL_STATE_IDLE; // most recent state from the device

    @Override
    public int getCallState() {
        return callState;
    }

    /**
     * Lets the static callback classes reach this instance. It must be initialised before the
     * callback fields below, which take it in their constructors; declaration order ensures that.
     */
    public StateOwner owner = new StateOwner() {
        @Override
        public TelephonyStateMonitor monitor() {
            return TelephonyStateMonitor.this;
        }
    };

    public final DisplayInfoCallback displayInfoCallback =
            new DisplayInfoCallback(owner);
    public final ServiceStateCallback serviceStateCallback =
            new ServiceStateCallback(owner);
    public final CellLocationCallback cellLocationCallback =
            new CellLocationCallback(owner);
    public final CallStateCallback callStateCallback = new CallStateCallback(owner);
    public interface StateOwner {
        TelephonyStateMonitor monitor();
    }


    /**
     * Runs each callback on the thread that calls execute. Any Throwable, including
     * AbstractMethodError, is logged and handed to CrashHandler instead of propagating to the
     * caller.
     */
    public static class CallbackExecutor implements Executor {
        public CallbackExecutor(StateOwner owner) {

        }


        @Override
        public void execute(Runnable runnable) {
            // Custom implementation to execute the task.
            try{
                runnable.run();
            }catch (AbstractMethodError e) {
                AppLogger.log(LogLevel.ERROR.code, "TUTelephonyManager", "AbstractMethodError in TelephonyCallback Runnable: " + e.getMessage(), null);
                CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
            } catch (Throwable e){
                AppLogger.log(LogLevel.ERROR.code, "TUTelephonyManager", "Throwable in TelephonyCallback Runnable: " + e.getMessage(), null);
                CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
            }
        }
    }

    @Override
    public void startListening(){
        try {
            final TelephonyManager telephonyManager = getTelephonyManager();

            // Service-state and display-info callbacks are always registered. Cell-location needs
            // hasPermission(context, true), and the outcome is stored in
            // CommonUtils.cellLocationRegistered so stopPolling can later compare against it.
            telephonyManager.registerTelephonyCallback(new CallbackExecutor(null), serviceStateCallback);

            if (CommonUtils.hasPermission(context, true)) {
                telephonyManager.registerTelephonyCallback(new CallbackExecutor(null), cellLocationCallback);
                CommonUtils.cellLocationRegistered = true;
            } else {
                CommonUtils.cellLocationRegistered = false;
            }

            // Call-state updates need phone-state permission; without it callState keeps its last
            // value, which is CALL_STATE_IDLE after reset.
            if (CommonUtils.hasPhoneStatePermission(context)) {
                telephonyManager.registerTelephonyCallback(new CallbackExecutor(null), callStateCallback);
            }

            telephonyManager.registerTelephonyCallback(new CallbackExecutor(null), displayInfoCallback);
        } catch (SecurityException e) {
            AppLogger.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start Telephony Callback Listener failed due to permission: " + e.getMessage(), e);
        } catch (NamedExporter e) {
            AppLogger.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start Telephony Callback Listener failed due to service: " + e.getMessage(), e);
        } catch (Exception e) {
            AppLogger.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start Telephony Callback Listener failed: " + e.getMessage(), e);
            stopListening();
        }
    }

    @Override
    public void stopListening(){
        try {
            final TelephonyManager telephonyManager = getTelephonyManager();

            // All four callbacks are unregistered whichever ones were registered. An exception
            // skips the remaining calls and is logged as a warning.
            telephonyManager.unregisterTelephonyCallback(serviceStateCallback);
            telephonyManager.unregisterTelephonyCallback(cellLocationCallback);
            telephonyManager.unregisterTelephonyCallback(callStateCallback);
            telephonyManager.unregisterTelephonyCallback(displayInfoCallback);
        } catch (Exception e) {
            ExceptionLogger.appendMessageAndLog(e,
                    new StringBuilder("Stop Telephony Callback Listener failed: "), LogLevel.WARNING.code, "TUTelephonyManager", e);
        }
    }

    @Override
    public void stopPolling() {
        // Reconciles cell-location registration with the current permission. Example: the flag is
        // false and permission is now granted, so the values differ, the callback is registered
        // and the flag becomes true. Equal values do nothing.
        boolean shouldRegisterCellLocation = CommonUtils.hasPermission(context, true);
        if (CommonUtils.cellLocationRegistered != shouldRegisterCellLocation) {
            try {
                final TelephonyManager telephonyManager = getTelephonyManager();
                if (shouldRegisterCellLocation) {
                    telephonyManager.registerTelephonyCallback(new CallbackExecutor(null), cellLocationCallback);
                } else {
                    telephonyManager.unregisterTelephonyCallback(cellLocationCallback);
                }
                // The flag changes only after the register or unregister call returns, so a
                // failure leaves it unchanged and the next stopPolling tries again.
                CommonUtils.cellLocationRegistered = shouldRegisterCellLocation;
            } catch (Exception e) {
                ExceptionLogger.appendMessageAndLog(e,
                        new StringBuilder("Register cellLocation TelephonyCallback failed: "), LogLevel.WARNING.code, "TUTelephonyManager", e);
            }
        }
    }

    @Override
    public NetworkType getCellInfoProvider() {
        return overrideNetworkType;
    }

    @Override
    public RadioStateSnapshot getCache() {
        // Builds a new RadioStateSnapshot from the current fields on every call.
        return new RadioStateSnapshot(serviceState, nrState, overrideNetworkType, networkType);
    }

    @Override
    public void reset() {
        // Restores each field's initial value and clears the inherited listener.
        serviceState = null;
        overrideNetworkType = NetworkType.UNKNOWN;
        networkType = DataNetworkType.UNKNOWN;
        nrState = NrState.NOT_PERFORMED;
        callState = TelephonyManager.CALL_STATE_IDLE;
        listener = null;
    }

    @Override
    public NrState getNrState() {
        return nrState;
    }

    @Override
    public ServiceState getServiceState() {
        return serviceState;
    }

    @Override
    public DataNetworkType getDataNetworkType() {
        return networkType;
    }

    public static class DisplayInfoCallback extends TelephonyCallback implements
            TelephonyCallback.DisplayInfoListener {

        public final StateOwner owner;

        public DisplayInfoCallback(StateOwner owner) {
            this.owner = owner;
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            ErrorLogger.logInfoMessage("TUTelephonyManager", "Received Display Info");
            TelephonyStateMonitor monitor = owner.monitor();
            // Both codes come from the same TelephonyDisplayInfo, and nrState is recomputed on
            // every event. A raw type of LTE with an NR_NSA override gives CONNECTED; any other
            // pair gives UNKNOWN.
            monitor.networkType = DataNetworkType.fromCode(telephonyDisplayInfo.getNetworkType());
            monitor.overrideNetworkType = NetworkType.fromCode(telephonyDisplayInfo.getOverrideNetworkType());
            monitor.nrState = NrState.UNKNOWN;
            if (monitor.networkType == DataNetworkType.LTE && monitor.overrideNetworkType == NetworkType.NR_NSA) {
                monitor.nrState = NrState.CONNECTED;
            }
            // The snapshot combines the fields just written with the stored serviceState. It is
            // recorded only when CommonUtils.shouldRecord accepts the connection type held in
            // RuntimeState.
            if(CommonUtils.shouldRecord(RuntimeState.connectionType)) {
                QosRecorder.record(new RadioStateSnapshot(monitor.serviceState, monitor.nrState, monitor.overrideNetworkType, monitor.networkType), true, RuntimeState.state);
            }
        }
    }

    public static class ServiceStateCallback extends TelephonyCallback implements
            TelephonyCallback.ServiceStateListener {

        public final StateOwner owner;

        public ServiceStateCallback(StateOwner owner) {
            this.owner = owner;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            ErrorLogger.logInfoMessage("TUTelephonyManager", "Received Service State Info");
            TelephonyStateMonitor monitor = owner.monitor();
            // Stored on every event, including the first, so getCache and later display-info
            // snapshots see it.
            monitor.serviceState = serviceState;
            CellInfoData connectionType = CellInfoCollector.getConnectionType(monitor.context);
            // A record is built only when this is not the first event and the newly computed
            // connection type differs from RuntimeState.connectionType. Excluded types return
            // early and skip the firstUpdate write, but firstUpdate is already false on that path.
            if (!owner.monitor().firstUpdate && connectionType != RuntimeState.connectionType) {
                if (CommonUtils.isExcluded(connectionType)) {
                    return;
                }
                QosSnapshot state = ConnectivityReceiver.buildRecord(owner.monitor().context, System.currentTimeMillis(), connectionType);
                ConnectivityReceiver.updateConnectionState(owner.monitor().context, state);
            }
            owner.monitor().firstUpdate = false;
        }
    }

    public static class CellLocationCallback extends TelephonyCallback implements
            TelephonyCallback.CellLocationListener {

        public final StateOwner owner;

        public CellLocationCallback(StateOwner owner) {
            this.owner = owner;
        }

        @Override
        public void onCellLocationChanged(CellLocation cellLocation) {
            ErrorLogger.logInfoMessage("TUTelephonyManager", "Received Service State Info");
            TelephonyStateMonitor monitor = owner.monitor();
            // Unlike the service-state path, every cell-location event after the first builds a
            // record, even when the connection type has not changed.
            if (!monitor.firstUpdate) {
                final CellInfoData connectionType = CellInfoCollector.getConnectionType(monitor.context);
                if (CommonUtils.isExcluded(connectionType)) {
                    return;
                }
                QosSnapshot state = ConnectivityReceiver.buildRecord(monitor.context, System.currentTimeMillis(), connectionType);
                ConnectivityReceiver.updateConnectionState(monitor.context, state);
            }
            monitor.firstUpdate = false;
        }
    }

    public static class CallStateCallback extends TelephonyCallback implements
            TelephonyCallback.CallStateListener {

        public final StateOwner owner;

        public CallStateCallback(StateOwner owner) {
            this.owner = owner;
        }

        @Override
        public void onCallStateChanged(int state) {
            ErrorLogger.logInfoMessage("TUTelephonyManager", "Received Call State Info " + state);
            // The raw TelephonyManager call-state int is stored unchanged and returned by
            // getCallState.
            owner.monitor().callState = state;
        }
    }
}

/*
 * Registers one reusable CellStateListener with the TelephonyManager and answers the
 * TelephonyProvider getters from the values it caches. startListening builds the event mask from
 * the API level, the permission check and the settings. Callbacks cache values, report radio state
 * to QosRecorder, and rebuild the connection record through ConnectivityReceiver on a cell move or
 * a change of connection type. reset clears the cache, and stopListening unregisters without
 * dropping the listener. stopPolling re-registers when the result of the cell-location check
 * changes.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;


import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NrState;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.QosRecorder;

import java.lang.reflect.Field;

/**
 * Tracks telephony state through one PhoneStateListener. The getters return fixed defaults until
 * startListening has created the listener.
 */
public class PhoneStateListenerMonitor extends TelephonyProvider  {

  /**
   * Caches the latest values from the telephony callbacks. The first cell-location or
   * service-state callback after registering is taken as the initial state, not as a change.
   */
  public static class CellStateListener extends PhoneStateListener{

    /**
     * Read once when the listener is created, so RuntimeState.context must already be set by then,
     * as SdkPrepareTask does; a null here would be passed unchanged to CellInfoCollector and
     * ConnectivityReceiver.
     */
    public final Context context = RuntimeState.context;
    /**
     * Stays true until the first cell-location callback, or until the first service-state callback
     * when cell-location events were not registered. reset leaves it alone, so it is never true
     * again for this listener.
     */
    public boolean firstUpdate = true;
    public SignalStrength signalStrength = null;
    /**
     * Holds 0 until the first sample, so before then getSignalStrength returns null for any
     * positive acceptableAge.
     */
    public long signalTimeMillis = 0;
    public ServiceState serviceState = null;
    /**
     * These three start at the same defaults that reset restores, and only onDisplayInfoChanged
     * changes them.
     */
    public NetworkType overrideNetworkType = NetworkType.UNKNOWN;
    public DataNetworkType dataNetworkType = DataNetworkType.UNKNOWN;
    public NrState nrState = NrState.NOT_PERFORMED;

    @Override
    public void onCellLocationChanged(final CellLocation location) {
      // The first call reports the current cell, not a move, so only later calls rebuild the
      // connection record. An unavailable connection type leaves the stored state as it is.
      if(!firstUpdate) {
        CellInfoData connectionType = CellInfoCollector.getConnectionType(context);

        if(CommonUtils.isExcluded(connectionType)) return;

        final QosSnapshot record = ConnectivityReceiver.buildRecord(context, System.currentTimeMillis(), connectionType);
        ConnectivityReceiver.updateConnectionState(context, record);
      }

      firstUpdate = false;
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
      overrideNetworkType = NetworkType.fromCode(telephonyDisplayInfo.getOverrideNetworkType());
      dataNetworkType = DataNetworkType.fromCode(telephonyDisplayInfo.getNetworkType());
      nrState = NrState.UNKNOWN;
      // NR counts as connected only when the base type is LTE and the display override is NR NSA.
      // Every other combination gives UNKNOWN.
      if (dataNetworkType == DataNetworkType.LTE && overrideNetworkType == NetworkType.NR_NSA) {
        nrState = NrState.CONNECTED;
      }

      // The fields above are always updated, but they are only reported while the current
      // connection is cellular.
      if(CommonUtils.shouldRecord(RuntimeState.connectionType)) {
        // true marks the display-info path; serviceState is whatever the last service-state
        // callback stored and may be null.
        QosRecorder.record(new RadioStateSnapshot(serviceState, nrState, overrideNetworkType, dataNetworkType), true, RuntimeState.state);
      }
    }

    @Override
    public void onServiceStateChanged(final ServiceState serviceState) {
      // Stored before the check below, so getServiceState and later display-info snapshots see it
      // even when nothing is recorded.
      this.serviceState = serviceState;

      if(CommonUtils.shouldRecord(RuntimeState.connectionType)) {
        // NR state is taken from ServiceState only on API 29 and up. The override and data types
        // are not known here, so placeholders are passed, and false marks this as the
        // service-state path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
          final NrState nrState = CellInfoHolder.resolveNrState(serviceState, NrState.NOT_PERFORMED, true);
          QosRecorder.record(new RadioStateSnapshot(serviceState, nrState, NetworkType.NOT_PERFORMED, DataNetworkType.UNKNOWN), false, RuntimeState.state);
        }
      }

      // Read on every callback but used only once the first update is over.
      final CellInfoData connectionType = CellInfoCollector.getConnectionType(context);

      // A record is rebuilt only when the connection type differs from the one stored.
      if(!firstUpdate && connectionType != RuntimeState.connectionType) {

        if(CommonUtils.isExcluded(connectionType)) return;

        final QosSnapshot record = ConnectivityReceiver.buildRecord(context, System.currentTimeMillis(), connectionType);
        ConnectivityReceiver.updateConnectionState(context, record);
      } else if(firstUpdate){
        // Without cell-location events onCellLocationChanged never fires, so the first
        // service-state callback ends the first-update phase itself; when those events are
        // registered, the phase waits for the first cell-location callback.
        if(!CommonUtils.cellLocationRegistered)
          firstUpdate = false;
      }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
      // Each sample is timestamped so getSignalStrength can reject old values.
      this.signalTimeMillis = System.currentTimeMillis();
      this.signalStrength = signalStrength;
    }
  }

  /**
   * Null until startListening, and every getter falls back to a fixed default while it is null;
   * once created, the same instance is kept for the object's life.
   */
  public CellStateListener listener = null;

  @Override
  public TelephonyManager getTelephonyManager() throws NamedExporter {
    // Fetched once and cached. reset() clears the cache, so the next call fetches it again.
    if(this.telephonyManager == null){
      try {
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      } catch (Exception e) {
        final String name = e.getClass().toString();
        AppLogger.log(LogLevel.ERROR.code, "TUTelephonyManager", "Exception while getting telephony service: " + e.getMessage(), e);
        // The dead-system case is matched by class name. Both branches raise NamedExporter, so
        // callers handle a single exception type.
        if(name.contains("DeadSystemException")){
          throw new NamedExporter("DeadSystemException was thrown by TUTelephonyManager.");
        } else {
          throw new NamedExporter("An Exception was thrown by TUTelephonyManager. Exception: " + e.getMessage());
        }
      }
    }
    return this.telephonyManager;
  }

  public ServiceState getServiceState(){
    return listener == null? null : listener.serviceState;
  }

  public NrState getNrState() {
    return listener == null? NrState.NOT_PERFORMED : listener.nrState;
  }

  public DataNetworkType getDataNetworkType() {
    return listener == null? DataNetworkType.UNKNOWN : listener.dataNetworkType;
  }

  @Override
  public NetworkType getCellInfoProvider() {
    return listener == null? NetworkType.UNKNOWN : listener.overrideNetworkType;
  }

  @Override
  public RadioStateSnapshot getCache() {
    // Builds a new snapshot on each call; with no listener it is (null, NOT_PERFORMED, UNKNOWN,
    // UNKNOWN).
    return new RadioStateSnapshot(getServiceState(), getNrState(), getCellInfoProvider(), getDataNetworkType());
  }

  @Override
  public void reset() {
    // Restores the listener fields to their initial defaults. firstUpdate keeps its value.
    this.telephonyManager = null;
    // With no listener, only the cached TelephonyManager is dropped.
    if (this.listener == null) return;
    this.listener.signalStrength = null;
    this.listener.signalTimeMillis = 0;
    this.listener.serviceState = null;
    this.listener.overrideNetworkType = NetworkType.UNKNOWN;
    this.listener.dataNetworkType = DataNetworkType.UNKNOWN;
    this.listener.nrState = NrState.NOT_PERFORMED;
  }

  @Override
  public SignalStrength getSignalStrength(final long acceptableAge) {
    // acceptableAge is an absolute time, not a duration. For example, passing now - 5000 returns a
    // sample taken up to 5 seconds ago, and null for anything older.
    return this.listener == null? null : ((acceptableAge <= this.listener.signalTimeMillis)? this.listener.signalStrength : null);
  }

  @Override
  public int getCallState(){
    try {
      // getTelephonyManager raises NamedExporter when the system service cannot be fetched, which
      // lands in the idle fallback below.
      return getTelephonyManager().getCallState();
    } catch (NamedExporter e) {
      // 0 equals TelephonyManager.CALL_STATE_IDLE, so a missing telephony service reads as idle.
      return 0;
    }
  }

  @Override
  public boolean setSubscriptionId(final int subId){
    boolean updated = false;
    // subscriptionId is recorded and true is returned even if the reflective write below fails.
    if(listener != null && subscriptionId != subId) {
        try {
          // Writes PhoneStateListener's hidden mSubId field so the existing listener follows the
          // new subscription. A failure is only logged.
          final Field field = PhoneStateListener.class.getDeclaredField("mSubId");
          field.setAccessible(true);
          field.set(listener, subId);
        } catch(final Exception e) {
          AppLogger.log(LogLevel.ERROR.code, "TUTelephonyManager", "Setting mSubId in PhoneStateListener failed", e);
        }

      subscriptionId = subId;
      updated = true;
    }
    return updated;
  }

  @Override
  public void startListening() {
    try  {
      if (listener == null) {
        // An existing listener is reused, so its cached values and firstUpdate survive a stop and
        // a restart.
        this.listener = new CellStateListener();
      }

      int apiLevel = Build.VERSION.SDK_INT;
      final int subsId = subscriptionId;
      final boolean isMultiSdk = SdkPrefs.isMultiSdk(context);
      final boolean enablePixelFix = CommonUtils.isDisplayInfoEnabled(context);

      // The flag is cleared before being recomputed so it matches this registration. stopPolling
      // compares against it.
      CommonUtils.cellLocationRegistered = false;
      // Service-state events are requested in every case.
      int events = PhoneStateListener.LISTEN_SERVICE_STATE;

      if(CommonUtils.hasPermission(RuntimeState.context, true)) {
        CommonUtils.cellLocationRegistered = true;
        events |= PhoneStateListener.LISTEN_CELL_LOCATION;
      }

      // Display-info events are requested only on API 30 exactly, and only when that feature is
      // enabled.
      if(apiLevel == 30 && enablePixelFix) {
        events |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
      }

      // Signal strengths are requested only below API 28. On a multi-SIM device a subscription id
      // must also be set, where -1 means none.
      if(apiLevel < 28 && (!isMultiSdk || (subsId != -1))) {

        events |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
      }

      // For example, on API 27, on a single-SIM device or with a subscription id set, and with the
      // cell-location check passing, the mask is SERVICE_STATE | CELL_LOCATION | SIGNAL_STRENGTHS.
      // On API 30 with display info enabled, it is SERVICE_STATE | CELL_LOCATION |
      // DISPLAY_INFO_CHANGED.
      getTelephonyManager().listen(this.listener, events);

    } catch (final SecurityException e) {
      // A permission failure is only logged and leaves any earlier registration in place, while
      // other failures also unregister through stopListening.
      AppLogger.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start PhoneStateListener failed due to permission: " + e.getMessage(), e);
    } catch (final Exception e) {
      AppLogger.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start PhoneStateListener failed: " + e.getMessage(), e);
      stopListening();
    }
  }

  @Override
  public void stopListening() {
    // Nothing can have been registered without a listener.
    if(listener == null) return;

    try {
      // LISTEN_NONE unregisters all events but keeps the listener and its cached values.
      getTelephonyManager().listen(listener, PhoneStateListener.LISTEN_NONE);
    } catch(Exception e){
      AppLogger.log(LogLevel.WARNING.code, "TUTelephonyManager", "Stop PhoneStateListener failed: " + e.getMessage(), e);
    }
  }

  @Override
  public void stopPolling() {
    // Re-registers only when the cell-location setting changed since the last startListening, so
    // the event mask stays in step with it.
    if(CommonUtils.cellLocationRegistered != CommonUtils.hasPermission(context, true)){
      stopListening();
      startListening();
    }
  }
}

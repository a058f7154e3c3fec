/*
 * Tracks the device's connection in process-wide static state and turns Wi-Fi handshake timings
 * and connection changes into QoS snapshots. The shared connectivityListener routes supplicant
 * changes to onWifiStateChange, which timestamps the associate, authenticate and obtain-IP steps.
 * Wi-Fi state changes go to onMobileStateChange, which tracks the connecting and connected flags,
 * and connectivity changes build a snapshot directly. Each path builds a record with buildRecord,
 * copies the derived delays into it and passes it to updateConnectionState. Under lock, that
 * method compares the record with the stored type, name and signal values and broadcasts or
 * reports only on a change.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.LogLevel;

public class ConnectivityReceiver
{
    /**
     * These five flags mark how far the current Wi-Fi attempt has got. Every one of them is
     * cleared by resetTimers, so each association cycle starts from false.
     */
    public static boolean obtainingIpReported;
    public static boolean authenticating;
    public static boolean connecting;
    public static boolean connected;
    public static boolean supplicantCompleted;
    /**
     * These three are the moments the handshake reached associated, authenticating and
     * obtaining-IP. Until a step is seen its value stays at -32768, and the delay calculations
     * test for exactly that value before subtracting.
     */
    public static long connectingTimeMs;
    public static long authenticatingTimeMs;
    public static long obtainingIpTimeMs;
    /**
     * Time from authenticating, or from associated if authentication was never seen, until
     * obtaining-IP began. It is copied into a snapshot's endTime.
     */
    public static long setupDelayMs;
    /**
     * Time from obtaining-IP until the connection completed. It is copied into a snapshot's
     * startTime. The value -16384 is written instead when the type is still UNKNOWN or timing is
     * disabled.
     */
    public static long ipDelayMs;
    /**
     * The Wi-Fi name last handled by updateConnectionState. A Wi-Fi snapshot with the same type
     * and an equal name is ignored. A mobile or other type change sets it to "".
     */
    public static String lastNetworkName;
    public static boolean reportEnabled;
    /**
     * These ten cell and signal values are compared as a group in updateConnectionState. A mobile
     * snapshot that matches all ten under the same type produces no broadcast.
     */
    public static int lac;
    public static int psc;
    public static long cellId;
    public static int signalLevel;
    public static int signalQuality;
    public static int signalRatio;
    public static int signalNoise;
    public static int signalExtra;
    public static int signalBandwidth;
    public static int signalRank;
    /**
     * Timestamp of the last snapshot that changed state. It is passed to reportConnectionDetails.
     */
    public static long lastChangeTimeMs;
    /**
     * The last connection type accepted. UNKNOWN means none yet, and the first known type is
     * always treated as a change.
     */
    public static CellInfoData connectionType;
    public static boolean stateReady;
    /**
     * One receiver instance is shared by the whole process. It acts on three actions, and every
     * other action falls through with n = -1.
     */
    public static BroadcastReceiver connectivityListener;
    /**
     * Guards updateConnectionState so that concurrent callers compare and update the stored state
     * one at a time.
     */
    public static final Object lock;
    
    static {
        // Timers and signal values start at -32768, the value the methods below check before
        // deriving a delay or accepting a match.
        ConnectivityReceiver.reportEnabled = false;
        ConnectivityReceiver.signalQuality = -32768;
        ConnectivityReceiver.ipDelayMs = -32768L;
        ConnectivityReceiver.signalNoise = -32768;
        ConnectivityReceiver.signalBandwidth = -32768;
        ConnectivityReceiver.signalExtra = -32768;
        ConnectivityReceiver.lastChangeTimeMs = -32768L;
        ConnectivityReceiver.cellId = -32768L;
        ConnectivityReceiver.psc = -32768;
        ConnectivityReceiver.authenticatingTimeMs = -32768L;
        ConnectivityReceiver.signalLevel = -32768;
        ConnectivityReceiver.connectingTimeMs = -32768L;
        ConnectivityReceiver.connectionType = CellInfoData.UNKNOWN;
        ConnectivityReceiver.lastNetworkName = "-16384";
        ConnectivityReceiver.signalRank = -32768;
        ConnectivityReceiver.signalRatio = -32768;
        ConnectivityReceiver.stateReady = false;
        ConnectivityReceiver.obtainingIpTimeMs = -32768L;
        ConnectivityReceiver.lac = -32768;
        ConnectivityReceiver.setupDelayMs = -32768L;
        ConnectivityReceiver.connectivityListener = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Any exception, including a null action failing at hashCode, is caught and
                // logged, so one bad intent cannot stop later broadcasts.
                try {
                    final String action = intent.getAction();
                    final long currentTimeMillis = System.currentTimeMillis();
                    // The switch first narrows the action by its hash and then confirms the exact
                    // string with equals. A string that only shares a hash leaves n at -1 and does
                    // nothing.
                    final int hashCode = action.hashCode();
                    int n = -1;
                    switch (hashCode) {
                        case 233521600: {
                            if (action.equals("android.net.wifi.supplicant.STATE_CHANGE")) {
                                n = 1;
                                break;
                            }
                            break;
                        }
                        case -1172645946: {
                            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                                n = 0;
                                break;
                            }
                            break;
                        }
                        case -343630553: {
                            if (action.equals("android.net.wifi.STATE_CHANGE")) {
                                n = 2;
                                break;
                            }
                            break;
                        }
                    }
                    switch (n) {
                        case 2: {
                            // A Wi-Fi state change carries a NetworkInfo, and only its coarse
                            // State is passed on. A missing extra is ignored.
                            final NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                            if (networkInfo != null) {
                                ConnectivityReceiver.onMobileStateChange(context, networkInfo.getState(), currentTimeMillis);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // A supplicant change carries the new SupplicantState, and WifiInfo
                            // maps it to a DetailedState. Both values are passed on so the handler
                            // can match them in pairs.
                            final SupplicantState parcelableExtra = intent.getParcelableExtra("newState");
                            ConnectivityReceiver.onWifiStateChange(context, WifiInfo.getDetailedStateOf(parcelableExtra), parcelableExtra, currentTimeMillis);
                            break;
                        }
                        case 0: {
                            final NetworkInfo networkInfo2 = intent.getParcelableExtra("networkInfo");
                            if (networkInfo2 != null) {
                                // A connectivity change builds its snapshot immediately from the
                                // current type, so the record reflects the state at the moment the
                                // broadcast arrives.
                                final QosSnapshot buildRecord = buildRecord(context, currentTimeMillis, CellInfoCollector.getConnectionType(context));
                                // network type 1 is ConnectivityManager.TYPE_WIFI
                                if (CommonUtils.isWifi(buildRecord.status) && networkInfo2.getType() == 1) {
                                    // Until onMobileStateChange has marked the link connected, the
                                    // whole Wi-Fi event is dropped, including the
                                    // updateConnectionState call further down.
                                    if (!ConnectivityReceiver.connected) {
                                        return;
                                    }
                                    // The IP delay is derived only if no earlier path set it. For
                                    // example, obtainingIpTimeMs = 1000 and an event at 1250 give
                                    // ipDelayMs = 250. If obtaining-IP was never seen, it stays
                                    // -32768.
                                    if (ConnectivityReceiver.ipDelayMs == -32768L || ConnectivityReceiver.ipDelayMs == 0L) {
                                        if (ConnectivityReceiver.obtainingIpTimeMs != -32768L) {
                                            ConnectivityReceiver.ipDelayMs = currentTimeMillis - ConnectivityReceiver.obtainingIpTimeMs;
                                        }
                                        else {
                                            ConnectivityReceiver.ipDelayMs = -32768L;
                                        }
                                    }
                                    // If no type is known yet or timing is disabled, both delays
                                    // are overwritten with -16384 before they are copied into the
                                    // record.
                                    if (ConnectivityReceiver.connectionType == CellInfoData.UNKNOWN || !CommonUtils.timingEnabled) {
                                        final long ipDelayMs = -16384L;
                                        ConnectivityReceiver.setupDelayMs = ipDelayMs;
                                        ConnectivityReceiver.ipDelayMs = ipDelayMs;
                                    }
                                    // The setup delay goes into endTime and the IP delay into
                                    // startTime, the same pairing used by the other two paths.
                                    buildRecord.endTime = ConnectivityReceiver.setupDelayMs;
                                    buildRecord.startTime = ConnectivityReceiver.ipDelayMs;
                                    // Resetting here also clears connected, so any further
                                    // connectivity changes for this Wi-Fi link are dropped by the
                                    // check above until a new connected transition.
                                    resetTimers();
                                }
                                // Only a CONNECTED network, or a status in the listed no-data and
                                // no-service group, reaches updateConnectionState. Other
                                // disconnects are ignored.
                                if (networkInfo2.getState() != NetworkInfo.State.CONNECTED && buildRecord.status != CellInfoData.CALL_SERVICE_ONLY && buildRecord.status != CellInfoData.NONE && buildRecord.status != CellInfoData.CALL_SERVICE_ONLY_ROAMING && buildRecord.status != CellInfoData.NO_SERVICE) {
                                    return;
                                }
                                ConnectivityReceiver.updateConnectionState(context, buildRecord);
                            }
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    AppLogger.log(LogLevel.ERROR.code, "TUConnectivityReceiver", "Error in conn receiver: " + ex.getMessage(), ex);
                }
            }
        };
        lock = new Object();
    }
    
    /**
     * The parameter order defines how a snapshot's fields map onto the stored values.
     * updateConnectionState passes them in this same order, so both places must change together.
     */
    public static void storeSignalValues(final int lac, final long cellId, final int psc, final int signalLevel, final int signalQuality, final int signalRatio, final int signalNoise, final int signalExtra, final int signalBandwidth, final int signalRank) {
        ConnectivityReceiver.lac = lac;
        ConnectivityReceiver.cellId = cellId;
        ConnectivityReceiver.psc = psc;
        ConnectivityReceiver.signalLevel = signalLevel;
        ConnectivityReceiver.signalQuality = signalQuality;
        ConnectivityReceiver.signalRatio = signalRatio;
        ConnectivityReceiver.signalNoise = signalNoise;
        ConnectivityReceiver.signalExtra = signalExtra;
        ConnectivityReceiver.signalBandwidth = signalBandwidth;
        ConnectivityReceiver.signalRank = signalRank;
    }
    
    /**
     * Decides whether a snapshot is a real change by comparing it with the stored type and then,
     * per type, the Wi-Fi name or the ten signal values. A change updates the stored state,
     * broadcasts the snapshot and, for mobile or Wi-Fi types, reports it. Exceptions are logged
     * and swallowed.
     */
    public static void updateConnectionState(final Context context, final QosSnapshot qosSnapshot) {
        synchronized (ConnectivityReceiver.lock) {
            try {
                final CellInfoData newType = qosSnapshot.status;
                final CellInfoData previousType = ConnectivityReceiver.connectionType;
                // On the first known type the stored type is set here, but the local previousType
                // keeps UNKNOWN. As a result the equality checks below fail and the snapshot is
                // broadcast. Two UNKNOWN snapshots in a row stop here.
                if (previousType == CellInfoData.UNKNOWN) {
                    ConnectivityReceiver.connectionType = newType;
                    if (newType == CellInfoData.UNKNOWN) {
                        return;
                    }
                }
                switch (newType) {
                    // Types not listed below, NONE and ETHERNET among them, broadcast only when
                    // the type itself changes. They are never reported.
                    default: {
                        if (previousType == newType) {
                            return;
                        }
                        ConnectivityReceiver.connectionType = newType;
                        ConnectivityReceiver.lastNetworkName = "";
                        broadcastState(context, qosSnapshot);
                        ConnectivityReceiver.lastChangeTimeMs = qosSnapshot.timeStamp;
                        return;
                    }
                    // This case is reached only when a known type changes back to UNKNOWN. The
                    // detail becomes the stored name, and the snapshot's signal values are kept.
                    case UNKNOWN: {
                        ConnectivityReceiver.connectionType = newType;
                        ConnectivityReceiver.lastNetworkName = qosSnapshot.detail;
                        storeSignalValues(qosSnapshot.activeDays, qosSnapshot.bytesTotal, qosSnapshot.dataRate, qosSnapshot.signalLevel, qosSnapshot.signalQuality, qosSnapshot.networkType, qosSnapshot.retryCount, qosSnapshot.attemptCount, qosSnapshot.sampleCount, qosSnapshot.failureCount);
                        broadcastState(context, qosSnapshot);
                        ConnectivityReceiver.lastChangeTimeMs = qosSnapshot.timeStamp;
                        return;
                    }
                    case MOBILE_ROAMING:
                    case CALL_SERVICE_ONLY:
                    case CALL_SERVICE_ONLY_ROAMING:
                    case NO_SERVICE:
                    // Mobile and no-service types compare all ten signal values, so a cell
                    // handover or a signal change under the same type still counts as a change.
                    case MOBILE: {
                        final int newLac = qosSnapshot.activeDays;
                        final long newCellId = qosSnapshot.bytesTotal;
                        final int newPsc = qosSnapshot.dataRate;
                        final int newSignalLevel = qosSnapshot.signalLevel;
                        final int newSignalQuality = qosSnapshot.signalQuality;
                        final int newSignalRatio = qosSnapshot.networkType;
                        final int newSignalNoise = qosSnapshot.retryCount;
                        final int newSignalExtra = qosSnapshot.attemptCount;
                        final int newSignalBandwidth = qosSnapshot.sampleCount;
                        final int newSignalRank = qosSnapshot.failureCount;
                        // If the type and all ten values are equal, nothing happens. For example,
                        // two MOBILE snapshots that differ only in signalLevel still broadcast.
                        if (previousType == newType && ConnectivityReceiver.cellId == newCellId && ConnectivityReceiver.lac == newLac && ConnectivityReceiver.psc == newPsc && ConnectivityReceiver.signalLevel == newSignalLevel && ConnectivityReceiver.signalRatio == newSignalRatio && ConnectivityReceiver.signalBandwidth == newSignalBandwidth && ConnectivityReceiver.signalQuality == newSignalQuality && ConnectivityReceiver.signalNoise == newSignalNoise && ConnectivityReceiver.signalExtra == newSignalExtra && ConnectivityReceiver.signalRank == newSignalRank) {
                            return;
                        }
                        ConnectivityReceiver.connectionType = newType;
                        storeSignalValues(newLac, newCellId, newPsc, newSignalLevel, newSignalQuality, newSignalRatio, newSignalNoise, newSignalExtra, newSignalBandwidth, newSignalRank);
                        ConnectivityReceiver.lastNetworkName = "";
                        broadcastState(context, qosSnapshot);
                        ConnectivityReceiver.lastChangeTimeMs = qosSnapshot.timeStamp;
                        // Only statuses accepted by isReportable are passed on. The false argument
                        // tells reportConnectionDetails this is not Wi-Fi.
                        if (CommonUtils.isReportable(newType)) {
                            CellInfoCollector.reportConnectionDetails(context, qosSnapshot, false, ConnectivityReceiver.reportEnabled, ConnectivityReceiver.lastChangeTimeMs);
                        }
                        return;
                    }
                    case WIFI_ROAMING:
                    case WIFI: {
                        // Wi-Fi snapshots are compared by network name only. A null stored name
                        // never matches, so the snapshot counts as a change.
                        final String networkName = qosSnapshot.detail;
                        if (previousType == newType) {
                            if (ConnectivityReceiver.lastNetworkName != null && ConnectivityReceiver.lastNetworkName.equals(networkName)) {
                                return;
                            }
                        }
                        ConnectivityReceiver.connectionType = newType;
                        ConnectivityReceiver.lastNetworkName = networkName;
                        // The cell values are cleared so that a later mobile snapshot can never
                        // match stale values and be ignored.
                        resetSignalValues();
                        broadcastState(context, qosSnapshot);
                        // lastChangeTimeMs is assigned inside the argument list, so the report
                        // receives the new timestamp rather than the previous one.
                        CellInfoCollector.reportConnectionDetails(context, qosSnapshot, true, ConnectivityReceiver.reportEnabled, ConnectivityReceiver.lastChangeTimeMs = qosSnapshot.timeStamp);
                        return;
                    }
                }
            }
            catch (Exception ex) {
                AppLogger.log(LogLevel.ERROR.code, "TUConnectivityReceiver", "Error in conn receiver: check conn state: " + ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * Records the Wi-Fi handshake timestamps from supplicant transitions. When the supplicant
     * completes before any CONNECTING was seen, it builds and submits the Wi-Fi snapshot itself.
     */
    public static void onWifiStateChange(final Context context, final NetworkInfo.DetailedState detailedState, final SupplicantState supplicantState, final long timeMs) {
        // Starting to associate, or a full disconnect, discards any partial timings from an
        // earlier attempt.
        if (detailedState == NetworkInfo.DetailedState.CONNECTING && supplicantState == SupplicantState.ASSOCIATING) {
            resetTimers();
        }
        if (detailedState == NetworkInfo.DetailedState.DISCONNECTED && supplicantState == SupplicantState.DISCONNECTED) {
            resetTimers();
        }
        // Association marks the start of a new cycle. The timers are reset first so that
        // connectingTimeMs is the only timestamp set.
        if (detailedState == NetworkInfo.DetailedState.CONNECTING && supplicantState == SupplicantState.ASSOCIATED) {
            resetTimers();
            ConnectivityReceiver.connectingTimeMs = timeMs;
            ConnectivityReceiver.authenticating = false;
            AppLogger.log(LogLevel.DEBUG.code, "TUConnectivityReceiver", "CONNECTING: " + timeMs, null);
        }
        else if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
            // Repeated AUTHENTICATING events keep the first timestamp. The flag is cleared on
            // association and on obtaining-IP.
            if (!ConnectivityReceiver.authenticating) {
                ConnectivityReceiver.authenticatingTimeMs = timeMs;
                ConnectivityReceiver.authenticating = true;
                AppLogger.log(LogLevel.DEBUG.code, "TUConnectivityReceiver", "AUTHENTICATING: " + timeMs, null);
            }
        }
        else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            ConnectivityReceiver.authenticating = false;
            // Only the first obtaining-IP event per cycle counts. obtainingIpReported stays set
            // until resetTimers.
            if (!ConnectivityReceiver.obtainingIpReported) {
                ConnectivityReceiver.obtainingIpReported = true;
                ConnectivityReceiver.obtainingIpTimeMs = timeMs;
                AppLogger.log(LogLevel.DEBUG.code, "TUConnectivityReceiver", "OBTAINING IP ADDRESS: " + timeMs, null);
                // Authentication is the preferred start point. For example, connecting 1000,
                // authenticating 1200 and obtaining-IP 1500 give setupDelayMs = 300. Without
                // authentication the result is 1500 - 1000 = 500, and with neither step it stays
                // -32768.
                if (ConnectivityReceiver.authenticatingTimeMs != -32768L) {
                    ConnectivityReceiver.setupDelayMs = ConnectivityReceiver.obtainingIpTimeMs - ConnectivityReceiver.authenticatingTimeMs;
                }
                else if (ConnectivityReceiver.connectingTimeMs != -32768L) {
                    ConnectivityReceiver.setupDelayMs = ConnectivityReceiver.obtainingIpTimeMs - ConnectivityReceiver.connectingTimeMs;
                }
                else {
                    ConnectivityReceiver.setupDelayMs = -32768L;
                }
            }
        }
        // Completion is recorded even when it is not acted on, because onMobileStateChange accepts
        // CONNECTED once supplicantCompleted is set.
        if (supplicantState == SupplicantState.COMPLETED) {
            AppLogger.log(LogLevel.DEBUG.code, "TUConnectivityReceiver", "SupplicantState.COMPLETED: " + timeMs, null);
            ConnectivityReceiver.supplicantCompleted = true;
            // If a CONNECTING state was already seen, onMobileStateChange builds the record on
            // CONNECTED, so it is not built twice here.
            if (!ConnectivityReceiver.connecting) {
                // For example, obtainingIpTimeMs = 1500 and completion at 1800 give ipDelayMs =
                // 300. While the type is UNKNOWN, both delays become -16384.
                if (ConnectivityReceiver.connectionType == CellInfoData.UNKNOWN) {
                    final long ipDelayMs = -16384L;
                    ConnectivityReceiver.setupDelayMs = ipDelayMs;
                    ConnectivityReceiver.ipDelayMs = ipDelayMs;
                }
                else if (ConnectivityReceiver.obtainingIpTimeMs != -32768L) {
                    ConnectivityReceiver.ipDelayMs = timeMs - ConnectivityReceiver.obtainingIpTimeMs;
                }
                else {
                    ConnectivityReceiver.ipDelayMs = -32768L;
                }
                // The record is built only if the current type is Wi-Fi, but the delay fields
                // above are updated in every case.
                if (CommonUtils.isWifi(CellInfoCollector.getConnectionType(context))) {
                    final QosSnapshot buildRecord = buildRecord(context, timeMs, CellInfoCollector.getConnectionType(context));
                    final long ipDelayMs2 = -16384L;
                    long endTime;
                    // With timing disabled, both record fields get -16384 whatever the stored
                    // delays hold.
                    if (CommonUtils.timingEnabled) {
                        endTime = ConnectivityReceiver.setupDelayMs;
                    }
                    else {
                        endTime = -16384L;
                    }
                    buildRecord.endTime = endTime;
                    long startTime = ipDelayMs2;
                    if (CommonUtils.timingEnabled) {
                        startTime = ConnectivityReceiver.ipDelayMs;
                    }
                    buildRecord.startTime = startTime;
                    // The timers are reset before updateConnectionState, so the next cycle starts
                    // clean even if the update throws and is logged.
                    resetTimers();
                    updateConnectionState(context, buildRecord);
                }
            }
        }
    }
    
    /**
     * Follows the coarse state from Wi-Fi state broadcasts. It sets the connecting and connected
     * flags that gate the other paths, and on a valid CONNECTED it builds the Wi-Fi snapshot.
     */
    public static void onMobileStateChange(final Context context, final NetworkInfo.State state, final long timeMs) {
        if (state == NetworkInfo.State.DISCONNECTING || state == NetworkInfo.State.DISCONNECTED) {
            AppLogger.log(LogLevel.DEBUG.code, "TUConnectivityReceiver", "NetworkInfo.State.CONNECTING: ", null);
            ConnectivityReceiver.connected = false;
            ConnectivityReceiver.connecting = false;
            // A disconnect sets ipDelayMs to -16384. The connectivity-change path recomputes the
            // delay only from -32768 or 0, and resetTimers restores -32768.
            ConnectivityReceiver.ipDelayMs = -16384L;
        }
        if (state == NetworkInfo.State.CONNECTING) {
            AppLogger.log(LogLevel.DEBUG.code, "TUConnectivityReceiver", "NetworkInfo.State.CONNECTING: ", null);
            ConnectivityReceiver.connecting = true;
        }
        if (state == NetworkInfo.State.CONNECTED) {
            AppLogger.log(LogLevel.DEBUG.code, "TUConnectivityReceiver", "NetworkInfo.State.CONNECTED: ", null);
            // CONNECTED is accepted only after CONNECTING or a supplicant COMPLETED in the same
            // cycle. Otherwise both flags are cleared and no record is built.
            if (ConnectivityReceiver.connecting || ConnectivityReceiver.supplicantCompleted) {
                ConnectivityReceiver.connected = true;
                if (ConnectivityReceiver.connectionType == CellInfoData.UNKNOWN) {
                    final long ipDelayMs = -16384L;
                    ConnectivityReceiver.setupDelayMs = ipDelayMs;
                    ConnectivityReceiver.ipDelayMs = ipDelayMs;
                }
                else if (ConnectivityReceiver.obtainingIpTimeMs != -32768L) {
                    ConnectivityReceiver.ipDelayMs = timeMs - ConnectivityReceiver.obtainingIpTimeMs;
                }
                else {
                    ConnectivityReceiver.ipDelayMs = -32768L;
                }
                // The current type is read once and used for both the Wi-Fi check and buildRecord,
                // so the two cannot disagree.
                final CellInfoData connectionType = CellInfoCollector.getConnectionType(context);
                if (CommonUtils.isWifi(connectionType)) {
                    final QosSnapshot buildRecord = buildRecord(context, timeMs, connectionType);
                    final long ipDelayMs2 = -16384L;
                    long endTime;
                    if (CommonUtils.timingEnabled) {
                        endTime = ConnectivityReceiver.setupDelayMs;
                    }
                    else {
                        endTime = -16384L;
                    }
                    buildRecord.endTime = endTime;
                    long startTime = ipDelayMs2;
                    if (CommonUtils.timingEnabled) {
                        startTime = ConnectivityReceiver.ipDelayMs;
                    }
                    buildRecord.startTime = startTime;
                    // This reset also clears connected, so a connectivity change that follows is
                    // dropped by its connected check.
                    resetTimers();
                    updateConnectionState(context, buildRecord);
                }
            }
            else {
                ConnectivityReceiver.connected = false;
                ConnectivityReceiver.connecting = false;
            }
        }
    }
    
    /**
     * Copies every snapshot field into its own extra on one intent and sends it through
     * LocalBroadcaster. Receivers must read the same key strings, so renaming a key breaks them.
     */
    public static void broadcastState(final Context context, final QosSnapshot qosSnapshot) {
        final LocalBroadcaster instance = LocalBroadcaster.getInstance(context);
        final Intent intent = new Intent();
        intent.setAction("tusdk_7");
        // The status is sent as its getValue() code, not as the enum.
        intent.putExtra("tusdk_8", qosSnapshot.status.getValue());
        intent.putExtra("tusdk_16", qosSnapshot.endTime);
        intent.putExtra("tusdk_17", qosSnapshot.retryCount);
        intent.putExtra("tusdk_20", qosSnapshot.detail);
        intent.putExtra("tusdk_23", qosSnapshot.bytesTotal);
        intent.putExtra("tusdk_21", qosSnapshot.startTime);
        intent.putExtra("tusdk_22", qosSnapshot.dataRate);
        intent.putExtra("tusdk_24", qosSnapshot.carrierId);
        intent.putExtra("tusdk_25", qosSnapshot.label);
        intent.putExtra("tusdk_26", qosSnapshot.attemptCount);
        intent.putExtra("tusdk_27", qosSnapshot.signalLevel);
        intent.putExtra("tusdk_32", qosSnapshot.host);
        intent.putExtra("tusdk_28", qosSnapshot.source);
        intent.putExtra("tusdk_29", qosSnapshot.activeDays);
        intent.putExtra("tusdk_30", qosSnapshot.reason);
        intent.putExtra("tusdk_31", qosSnapshot.errorCode);
        intent.putExtra("tusdk_9", qosSnapshot.timeStamp);
        intent.putExtra("tusdk_18", qosSnapshot.signalQuality);
        intent.putExtra("tusdk_19", qosSnapshot.sampleCount);
        intent.putExtra("tusdk_33", qosSnapshot.networkType);
        intent.putExtra("tusdk_34", qosSnapshot.address);
        intent.putExtra("tusdk_35", qosSnapshot.transferResult);
        intent.putExtra("tusdk_36", qosSnapshot.performanceResult);
        intent.putExtra("tusdk_37", qosSnapshot.tpResult);
        intent.putExtra("tusdk_38", qosSnapshot.failureCount);
        intent.putExtra("tusdk_51", qosSnapshot.bytesHistoryJson);
        intent.putExtra("tusdk_52", qosSnapshot.throughputResult);
        intent.putExtra("tusdk_50", qosSnapshot.tpHistoryJson);
        intent.putExtra("tusdk_53", qosSnapshot.latencyHistoryJson);
        intent.putExtra("tusdk_54", qosSnapshot.serverAddress);
        intent.putExtra("tusdk_55", qosSnapshot.eventHistoryJson);
        intent.putExtra("tusdk_56", qosSnapshot.pingResult);
        intent.putExtra("tusdk_57", qosSnapshot.pingHistoryJson);
        intent.putExtra("tusdk_58", qosSnapshot.jitterResult);
        intent.putExtra("tusdk_59", qosSnapshot.lossResult);
        intent.putExtra("tusdk_60", qosSnapshot.dnsResult);
        intent.putExtra("tusdk_61", qosSnapshot.summaryText);
        intent.putExtra("tusdk_62", qosSnapshot.finalResult);
        instance.sendBroadcast(intent);
    }
    
    /**
     * Builds the snapshot for a connection type. The kind of connection info depends on whether
     * the type is Wi-Fi, a mobile or call-service type, or anything else.
     */
    public static QosSnapshot buildRecord(final Context context, final long timeMs, final CellInfoData cellInfoData) {
        TelephonyManager telephonyManager = null;
        try {
            telephonyManager = TelephonyProvider.getInstance().getTelephonyManager();
        }
        catch (NamedExporter namedExporter) {}
        // If the lookup throws NamedExporter, the SIM information is refreshed without a manager.
        SdkPrefs.getFrameworkInstance(context).refresh(telephonyManager);
        final CellInfoData connectionType = cellInfoData;
        // Wi-Fi keeps its type only when isOnWifiWithLocation allows it. Otherwise the info is
        // built with UNKNOWN in place of the type.
        if (CommonUtils.isWifi(cellInfoData)) {
            return new QosSnapshot(CellInfoCollector.isOnWifiWithLocation(context, false) ? new WifiConnectionInfo(context, timeMs, cellInfoData) : new WifiConnectionInfo(context, timeMs, CellInfoData.UNKNOWN));
        }
        // The four mobile and call-service types get cell connection info. ETHERNET and every
        // other type get the same ConnectionInformation.
        if (connectionType != CellInfoData.MOBILE && connectionType != CellInfoData.CALL_SERVICE_ONLY && connectionType != CellInfoData.MOBILE_ROAMING && connectionType != CellInfoData.CALL_SERVICE_ONLY_ROAMING) {
            if (connectionType == CellInfoData.ETHERNET) {
                return new QosSnapshot(new ConnectionInformation(context, timeMs, cellInfoData, true));
            }
            return new QosSnapshot(new ConnectionInformation(context, timeMs, cellInfoData, true));
        }
        else {
            return new QosSnapshot(new TUCell_Connection_Info(context, timeMs, cellInfoData));
        }
    }
    
    /**
     * Restores all ten signal values to -32768, their starting value.
     */
    public static void resetSignalValues() {
        final long n = -32768;
        ConnectivityReceiver.lac = (int)n;
        ConnectivityReceiver.cellId = n;
        ConnectivityReceiver.psc = (int)n;
        ConnectivityReceiver.signalLevel = (int)n;
        ConnectivityReceiver.signalQuality = (int)n;
        ConnectivityReceiver.signalRatio = (int)n;
        ConnectivityReceiver.signalNoise = (int)n;
        ConnectivityReceiver.signalExtra = (int)n;
        ConnectivityReceiver.signalBandwidth = (int)n;
        ConnectivityReceiver.signalRank = (int)n;
    }
    
    /**
     * Ends a timing cycle. All five timestamps and delays go back to -32768 and all five flags to
     * false. It runs at association, on disconnect and after each record is built.
     */
    public static void resetTimers() {
        final long n = -32768;
        ConnectivityReceiver.connectingTimeMs = n;
        ConnectivityReceiver.authenticatingTimeMs = n;
        ConnectivityReceiver.setupDelayMs = n;
        ConnectivityReceiver.obtainingIpTimeMs = n;
        ConnectivityReceiver.ipDelayMs = n;
        ConnectivityReceiver.authenticating = false;
        ConnectivityReceiver.connected = false;
        ConnectivityReceiver.connecting = false;
        ConnectivityReceiver.supplicantCompleted = false;
        ConnectivityReceiver.obtainingIpReported = false;
    }
}

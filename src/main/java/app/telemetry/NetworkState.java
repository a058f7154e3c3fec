/*
 * Holds one mutable snapshot of cellular, signal and device telemetry as public fields, which
 * other code reads and writes directly. The constructor sets each signal metric to the sentinel
 * -32768 and each cell id and several labels to -16384, so fields never written afterwards can be
 * told apart from measured ones. It also records the elapsed-realtime start and captures a speed
 * and bearing string. sanitizeValue folds negative readings onto those two sentinels.
 * setCarrierName stores a name only when the helper flag for the current connection kind allows
 * it.
 */
package app.telemetry;

import android.os.SystemClock;
import android.telephony.ServiceState;

import com.tutelatechnologies.sdk.framework.Constants;
import app.telemetry.SignalConfig;
import com.tutelatechnologies.sdk.framework.RadioTypeState;
import com.tutelatechnologies.sdk.framework.CellStatusState;
import com.tutelatechnologies.sdk.framework.SignalLevelState;
import com.tutelatechnologies.sdk.framework.SignalQualityState;

import java.util.List;

public class NetworkState
{
    /**
     * The only final field: 1 when constructed with true, otherwise 0.
     */
    public final int debugFlag;
    public long lastSampleMs;
    public long lastUpdateMs;
    public SignalConfig simInfo;
    public String carrierName;
    public LocationRecord deviceInfo;
    public MeasurementRecord locationInfo;
    public SignalSample connectionInfo;
    public CellInfoSnapshot cellInfo;
    public int primaryMetricA;
    public int primaryMetricB;
    public int primaryMetricC;
    public int primaryMetricD;
    public int primaryMetricE;
    public int primaryMetricF;
    public int rsrpLevel;
    public double ratioP;
    public long rsrqMin;
    public long rsrqMax;
    public long sinrMin;
    public long sinrMax;
    public long rssiMin;
    public long rssiMax;
    public long rssnrMin;
    public double averageScore;
    public int signalQualityCode;
    public long cellIdFirst;
    public long cellIdLast;
    public long cellIdPrev;
    public int radioTypeCode;
    public String radioTypeName;
    public String neighbourList;
    public String stateLabel;
    public int cellStatusCode;
    public String trackingLabel;
    public String sessionLabel;
    public long minRsrp;
    public long maxRsrp;
    public long startTimeA;
    public long startTimeB;
    public long firstSeenMs;
    public long lastSeenMs;
    public long durationMs;
    public List<CellRecord> neighbourCells;
    public long startElapsedMs;
    public long uptimeMs;
    public String locationString;
    public int errorCount;
    public int retryCount;
    public int attemptCount;
    public boolean dataEnabled;
    public boolean isRoaming;
    public String networkType;
    public String operatorName;
    public int roamingFlag;
    public int mcc;
    public int mnc;
    public int cid;
    public int lac;
    public int psc;
    public String networkLabel;
    public int signalLevel;
    public int rssiValue;
    public int rsrqValue;
    public double ratioValue;
    public int channelNumber;
    public int bandCode;
    public int rxBytes;
    public int txBytes;
    public ServiceState serviceState;
    public int serviceStateCode;
    public int dataActivity;
    public int dataStateCode;

    public NetworkState(boolean Flag)
    {
        super();
        dataEnabled = false;
        isRoaming = false;
        Object lock = GoogleLocationService.LOCK;
        // Captured once, at construction, from GoogleLocationService's static speed and bearing.
        // Speed 3.5 and bearing 90.0 would give "[3.5,90.0]". Later changes to those statics do
        // not update this string.
        locationString = (new StringBuilder()).append("[").append(GoogleLocationService.lastSpeed).append(",").append(GoogleLocationService.lastBearing).append("]").toString();
        int rootState = DeviceInfo.rootState;
        // elapsedRealtime counts from boot, including deep sleep, so it is unaffected by changes
        // to the wall clock.
        startElapsedMs = SystemClock.elapsedRealtime();
        // -32768 marks a signal metric with no reading. sanitizeValue maps any negative value
        // other than -16384 to this same number.
        minRsrp = -32768;
        maxRsrp = -32768;
        rsrpLevel = -32768;
        ratioP = -32768;
        rsrqMin = -32768;
        rsrqMax = -32768;
        sinrMin = -32768;
        sinrMax = -32768;
        rssiMin = -32768;
        rssiMax = -32768;
        rssnrMin = -32768;
        averageScore = -32768;
        signalQualityCode = SignalQualityState.NOT_PERFORMED.getValue();
        // Cell ids use -16384 instead, which sanitizeValue returns unchanged, so an unset id stays
        // distinct from a missing metric after sanitizing.
        long unsetCellId = -16384;
        cellIdFirst = unsetCellId;
        cellIdLast = unsetCellId;
        cellIdPrev = unsetCellId;
        radioTypeCode = RadioTypeState.NOT_PERFORMED.getValue();
        radioTypeName = "-16384";
        neighbourList = "[]";
        stateLabel = Constants.padValue(5, "-16384");
        cellStatusCode = CellStatusState.NOT_PERFORMED.getValue();
        trackingLabel = Constants.padValue(4, String.valueOf(SignalLevelState.NOT_PERFORMED.getValue()));
        sessionLabel = Constants.padValue(4, "-16384");
        carrierName = "-16384";
        // As a blank final, debugFlag must be assigned exactly once on every constructor path.
        debugFlag = Flag ? 1 : 0;
    }

    // Negative values other than -16384 collapse to -32768.
    public final long sanitizeValue(long val)
    {
        // For example, -5 becomes -32768, -16384 stays -16384, and 0 or 42 pass through because
        // only values below zero are checked.
        if (val < 0)
        {
            if (val == -16384)
            {
                return val;
            } else
            {
                return -32768;
            }
        } else
        {
            return val;
        }
    }

    /**
     * Uses the helper's useFallback flag when isOnWifiWithLocation reports true, and useStrict
     * otherwise. If the chosen flag is false, carrierName keeps its previous value, which is
     * "-16384" right after construction. A null name is stored as given when allowed.
     */
    public void setCarrierName(String name)
    {
        // RuntimeState.getHelper() is called again for each flag check rather than cached, so the
        // flag read comes from whatever that call returns at that moment.
        boolean isWifiConn = CellInfoCollector.isOnWifiWithLocation(RuntimeState.context, RuntimeState.getHelper().tag);
        boolean result = false;
        if (isWifiConn)
        {
            if (RuntimeState.getHelper().useFallback)
            {
                result = true;
            }
        } else
        if (RuntimeState.getHelper().useStrict)
        {
            result = true;
        }
        if (result)
        {
            carrierName = name;
        }
    }

}

/*
 * Captures a snapshot of the device's cellular connection at a given time, including operator,
 * cell identity, signal figures, data-allowed state and preferred network mode. The constructor
 * first gives every field a default, then looks up a TelephonyManager and, if one is available,
 * gathers values through CellInfoCollector and SdkPrefs. The network type that drives identity
 * lookup is found one way on multi-SIM devices below Android N and another way otherwise. Any
 * exception during collection is logged, and fields not yet assigned keep their defaults.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.DataAllowedState;
import com.tutelatechnologies.sdk.framework.NrBearerState;
import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.SimSettings;
import com.tutelatechnologies.sdk.framework.PreferredNetworkMode;
import com.tutelatechnologies.sdk.framework.ResultState;
import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.CommonUtils;

import java.util.List;

public class TUCell_Connection_Info extends ConnectionInformation {
    public String networkOperator;
    public long cellId;
    public int locationAreaCode;
    public String mobile_country_code;
    public String mobile_network_code;
    public int signalStrength;
    public int networkType;
    public int physicalCellId;
    public int trackingAreaCode;
    public int bandwidth;
    public int channelNumber;
    public int signalQuality;
    public ResultState cellType;
    public String cellDetails;
    public String cellTowers;
    public String neighbourCells;
    public String cellInfoList;
    public String nearbyWifi;
    public int mobileDataState;
    public String value;
    public int pathLoss;
    public int timingAdvance;
    public int wifiChannel;

    @SuppressLint("MissingPermission")
    public TUCell_Connection_Info(Context context, long timeInMs, CellInfoData cellInfoData) {
        super(timeInMs, cellInfoData, false);

        // Defaults are set before any lookup, so every early return below still leaves each field
        // defined: -16384 for scalar and text fields, "[]" for list-like strings, and UNKNOWN or
        // NOT_PERFORMED codes for the enumerated ones.
        networkOperator = "-16384";
        cellId = -16384;
        locationAreaCode = -16384;
        mobile_country_code = "-16384";
        mobile_network_code = "-16384";
        signalStrength = -16384;
        networkType = DataNetworkType.UNKNOWN.getCode();
        physicalCellId = -16384;
        trackingAreaCode = -16384;
        bandwidth = -16384;
        channelNumber = -16384;
        signalQuality = -16384;
        cellType = ResultState.UNKNOWN;
        cellDetails = "-16384";
        cellTowers = "-16384";
        neighbourCells = "[]";
        cellInfoList = "[]";
        nearbyWifi = "[]";
        mobileDataState = DataAllowedState.NOT_PERFORMED.getValue();
        value = "[]";
        pathLoss = RequestTagHolder.NOT_PERFORMED.getValue();
        timingAdvance = NrBearerState.NOT_PERFORMED.getValue();
        wifiChannel = PreferredNetworkMode.NOT_PERFORMED.getValue();

        TelephonyManager telephonyManager;
        // A null TelephonyManager or a NamedExporter thrown by the provider ends construction
        // quietly, leaving only the defaults set.
        try {
            telephonyManager = TelephonyProvider.getInstance().getTelephonyManager();
            if (telephonyManager == null) {
                return;
            }
        } catch (NamedExporter nee) {
            return;
        }

        try {
             // This check decides whether the cell info list and holder are read below; without
             // permission both stay null and are passed as null to buildCellIdentity.
             boolean hasEssentialPerms = CommonUtils.hasPermission(context, true);

             int simCount = SdkPrefs.getSdkCount(context);
             // A SIM count above one, as stored by SdkPrefs, switches the lookups to the
             // per-subscription settings.
             boolean isMultiSim = simCount > 1;

             int netTypeForDirection;
             // Below Android N with several SIMs, the type comes from the active connection's
             // subtype when that connection is mobile. A non-mobile or absent connection gives 0,
             // which falls back to CellInfoCollector.getNetworkType; for example, an active Wi-Fi
             // connection yields 0, so the collector value is used.
             if (isMultiSim && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                 SimSettings details = SdkPrefs.getFrameworkLogger(context);
                 networkOperator = CellInfoCollector.getOperatorName(context, telephonyManager, details);
                 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                 // A missing ConnectivityManager ends construction here, after networkOperator has
                 // already been set.
                 if (cm == null) {
                     return;
                 }
                 NetworkInfo netInfo = cm.getActiveNetworkInfo();
                 int netSubtype = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) ? netInfo.getSubtype() : 0;
                 netTypeForDirection = (netSubtype != 0) ? netSubtype : CellInfoCollector.getNetworkType(telephonyManager, details);
             } else {
                 netTypeForDirection = CellInfoCollector.getNetworkTypeId(context, telephonyManager);
                 networkOperator = CellInfoCollector.getNetworkOperatorName(telephonyManager);
             }

             DataNetworkType dataNetType = DataNetworkType.fromCode(netTypeForDirection);

             SimSettings multiSimDetails = isMultiSim ? SdkPrefs.getFrameworkLogger(context) : null;
             String[] identity = CellInfoCollector.getNetworkMccMnc(telephonyManager, hasEssentialPerms, dataNetType, isMultiSim, multiSimDetails);

             List<CellInfo> cellInfoArray = null;
             CellInfoHolder holder = null;
             if (hasEssentialPerms) {
                 cellInfoArray = CellInfoCollector.getAllCellInfo(context, telephonyManager);
                  holder = CellInfoCollector.createCellInfoHolder(context);
             }

             DataNetworkType entryNetType = DataNetworkType.fromCode(netTypeForDirection);
             // On single-SIM devices, subscription index 0 and a SIM count of 1 are passed.
             int frameworkSubscriptionId = isMultiSim ? SdkPrefs.getFrameworkLogger(context).slotIndex : 0;

             CellIdentityRecord data = CellInfoCollector.buildCellIdentity(cellInfoArray, telephonyManager, holder, hasEssentialPerms, identity[0], identity[1], entryNetType, frameworkSubscriptionId, isMultiSim ? SdkPrefs.getSdkCount(context) : 1);

             // The copy pairs fields as written rather than by name (cellId takes dataBytes,
             // locationAreaCode takes cellId), so check both sides before changing either.
             cellId = data.dataBytes;
             locationAreaCode = data.cellId;
             signalStrength = data.signalStrength;
             channelNumber = data.physicalCellId;
             signalQuality = data.csi;
             bandwidth = data.frequency;

             physicalCellId = data.lac;
             trackingAreaCode = data.tac;
             mobile_country_code = data.mccMnc;
             mobile_network_code = data.operatorName;
             cellType = data.resultState;
             cellDetails = data.mcc;
             cellTowers = data.mnc;
             neighbourCells = data.bands;
             cellInfoList = data.neighbours;

             nearbyWifi = CellInfoCollector.getEquivalentHomePlmns(context);

             // The reported network type is adjusted using the detected cell type instead of being
             // taken straight from the direction type.
             networkType = CellInfoCollector.adjustTechnology(cellType, DataNetworkType.fromCode(netTypeForDirection).getCode());

             mobileDataState = CellInfoCollector.getMobileDataAllowed(context, telephonyManager);
             // Disabled reasons are read only when mobile data is not allowed; otherwise value
             // keeps "[]".
             if (mobileDataState == DataAllowedState.NOT_ALLOWED.getValue()) {
                 value = CellInfoCollector.getMobileDataDisabledReasons(context, telephonyManager);
             }

             pathLoss = data.channel;

             wifiChannel = CellInfoCollector.getPreferredNetworkMode(context);

             timingAdvance = data.applicationProtocol;

        } catch (Exception ex) {
              // Failures after the TelephonyManager lookup are logged as warnings and not
              // rethrown, so the object is still built, and fields assigned before the failure
              // keep their new values.
              AppLogger.log(LogLevel.WARNING.code,
                               "TUConnection_Cell_Info", "Could not retrieve cell info when creating TUCell_Connection_Info object", ex);
        }
    }
}

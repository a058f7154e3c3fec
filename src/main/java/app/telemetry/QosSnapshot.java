/*
 * Holds one connection snapshot as public fields, built either from explicit values or from a
 * ConnectionInformation object. Both constructors first give every field a default: -16384 for
 * numbers and most strings, "[]" for the JSON-string fields, NOT_PERFORMED codes from several
 * enums for the result fields, and false for the three flags. The explicit constructor then
 * overwrites every field except the flags. The ConnectionInformation constructor copies shared
 * fields, then cell or Wi-Fi fields by subtype, and for any other subtype with an UNKNOWN status
 * writes unknown and error markers.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.ConnectivityType;
import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.SecurityType;
import com.tutelatechnologies.sdk.framework.DataAllowedState;
import com.tutelatechnologies.sdk.framework.NrBearerState;
import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.WifiStandard;
import com.tutelatechnologies.sdk.framework.MeteredState;
import com.tutelatechnologies.sdk.framework.ChannelWidth;
import com.tutelatechnologies.sdk.framework.PreferredNetworkMode;
import com.tutelatechnologies.sdk.framework.ResultState;
import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.Constants;
import com.tutelatechnologies.sdk.framework.CommonUtils;

public class QosSnapshot {
   /**
    * Comes from the argument or from info.settings. The ConnectionInformation constructor compares
    * that value with CellInfoData.UNKNOWN to choose its last branch.
    */
   public CellInfoData status;
   public int networkType;
   public String carrierId;
   /**
    * Stored as given; the ConnectionInformation constructor takes it from info.startTime.
    */
   public long timeStamp;
   /**
    * The ConnectionInformation constructor fills this from cellId. Several fields below likewise
    * receive values unrelated to their names, so check the constructor mapping before reading
    * them.
    */
   public long bytesTotal;
   public int activeDays;
   /**
    * label and detail receive the BSSID and SSID in the Wi-Fi branch.
    */
   public String label;
   public String detail;
   public long startTime;
   public long endTime;
   public String source;
   public String reason;
   /**
    * Receives info.timezoneOffset in the ConnectionInformation constructor, for every info type.
    */
   public int signalLevel;
   public int signalQuality;
   public int dataRate;
   /**
    * Receives the Wi-Fi frequency in the ConnectionInformation constructor.
    */
   public int errorCode;
   public int retryCount;
   public int attemptCount;
   public int sampleCount;
   public int failureCount;
   public String host;
   public String address;
   public int performanceResult;
   public int transferResult;
   public int tpResult;
   /**
    * The five JSON-string fields default to "[]". The cell branch fills four of them, from
    * neighbourCells, cellInfoList, nearbyWifi and value. eventHistoryJson comes from
    * networkCapabilities for every info type but is reset to "[]" in the unknown branch.
    */
   public String tpHistoryJson;
   public String bytesHistoryJson;
   public int throughputResult;
   public String latencyHistoryJson;
   public String serverAddress;
   public String eventHistoryJson;
   public int pingResult;
   public String pingHistoryJson;
   public int jitterResult;
   public int lossResult;
   public int dnsResult;
   /**
    * Defaults to the NOT_PERFORMED ConnectivityType code passed through Constants.padValue(1,
    * ...). The ConnectionInformation constructor replaces it with info.networkTypes.
    */
   public String summaryText;
   public int finalResult;
   /**
    * hasPrevious, isStale and isFinal are set false by both constructors and are never taken from
    * arguments.
    */
   public boolean hasPrevious;
   public boolean isStale;
   public boolean isFinal;

    /**
     * Takes every field except the three flags as an argument. transferResult comes before
     * performanceResult in the parameter list, the reverse of the field order. Every default set
     * first is replaced by an argument, so only the flags keep their default of false.
     */
    public QosSnapshot(CellInfoData status, int networkType, String carrierId, long timeStamp, long bytesTotal, int activeDays, String label, String detail, long startTime, long endTime, String source, String reason, int signalLevel, int signalQuality, int dataRate, int errorCode, int retryCount, int attemptCount, int sampleCount, int failureCount, String host, String address, int transferResult, int performanceResult, int tpResult, String tpHistoryJson, String bytesHistoryJson, int throughputResult, String latencyHistoryJson, String serverAddress, String eventHistoryJson, int pingResult, String pingHistoryJson, int jitterResult, int lossResult, int dnsResult, String summaryText, int finalResult) {
      this.status = CellInfoData.UNKNOWN;
      this.networkType = DataNetworkType.UNKNOWN.getCode();
      this.carrierId = "-16384";
      // notSet is the long form of -16384, used for the four long fields.
      long notSet = -16384;
      this.timeStamp = notSet;
      this.bytesTotal = notSet;
      this.activeDays = -16384;
      this.label = "-16384";
      this.detail = "-16384";
      this.startTime = notSet;
      this.endTime = notSet;
      this.source = "-16384";
      this.reason = "-16384";
      this.signalLevel = -16384;
      this.signalQuality = -16384;
      this.dataRate = -16384;
      this.errorCode = -16384;
      this.retryCount = -16384;
      this.attemptCount = -16384;
      this.sampleCount = -16384;
      this.failureCount = -16384;
      this.host = "-16384";
      this.address = "-16384";
      this.performanceResult = ChannelWidth.NOT_PERFORMED.getCode();
      this.transferResult = ResultState.NOT_PERFORMED.toValue();
      this.tpResult = MeteredState.NOT_PERFORMED.getValue();
      this.tpHistoryJson = "[]";
      this.bytesHistoryJson = "[]";
      this.throughputResult = WifiStandard.NOT_PERFORMED.getCode();
      this.latencyHistoryJson = "[]";
      this.serverAddress = "-16384";
      this.eventHistoryJson = "[]";
      this.pingResult = DataAllowedState.NOT_PERFORMED.getValue();
      this.pingHistoryJson = "[]";
      this.jitterResult = SecurityType.NOT_PERFORMED.getCode();
      this.lossResult = RequestTagHolder.NOT_PERFORMED.getValue();
      this.dnsResult = NrBearerState.NOT_PERFORMED.getValue();
      this.summaryText = Constants.padValue(1, String.valueOf(ConnectivityType.NOT_PERFORMED.getCode()));
      this.finalResult = PreferredNetworkMode.NOT_PERFORMED.getValue();
      this.hasPrevious = false;
      this.isStale = false;
      this.isFinal = false;
      // Arguments are stored exactly as passed, so a null string replaces the default above.
      this.status = status;
      this.networkType = networkType;
      this.carrierId = carrierId;
      this.timeStamp = timeStamp;
      this.bytesTotal = bytesTotal;
      this.activeDays = activeDays;
      this.label = label;
      this.detail = detail;
      this.startTime = startTime;
      this.endTime = endTime;
      this.source = source;
      this.reason = reason;
      this.signalLevel = signalLevel;
      this.signalQuality = signalQuality;
      this.dataRate = dataRate;
      this.errorCode = errorCode;
      this.retryCount = retryCount;
      this.attemptCount = attemptCount;
      this.sampleCount = sampleCount;
      this.failureCount = failureCount;
      this.host = host;
      this.address = address;
      this.transferResult = transferResult;
      this.performanceResult = performanceResult;
      this.tpResult = tpResult;
      this.tpHistoryJson = tpHistoryJson;
      this.bytesHistoryJson = bytesHistoryJson;
      this.throughputResult = throughputResult;
      this.latencyHistoryJson = latencyHistoryJson;
      this.serverAddress = serverAddress;
      this.eventHistoryJson = eventHistoryJson;
      this.pingResult = pingResult;
      this.pingHistoryJson = pingHistoryJson;
      this.jitterResult = jitterResult;
      this.lossResult = lossResult;
      this.dnsResult = dnsResult;
      this.summaryText = summaryText;
      this.finalResult = finalResult;
   }

    /**
     * Returns timeStamp passed through CommonUtils.toUtcMillis. Reading the field directly gives the stored value
     * instead.
     */
    public long getTimeStamp() {
         return CommonUtils.toUtcMillis(this.timeStamp);
    }

    /**
     * Copies values from a ConnectionInformation. Defaults are set first so that fields the
     * matching branch does not touch keep them. Wi-Fi info leaves the cell fields at -16384, and
     * cell info leaves label, detail, errorCode, serverAddress and the Wi-Fi result codes at their
     * defaults. startTime and endTime are never taken from info; they stay -16384 except in the
     * unknown branch.
     */
    public QosSnapshot(ConnectionInformation info) {
         // The UNKNOWN constant is kept in unknownStatus so the last branch can compare info's
         // status with it by reference, which is how enum constants compare.
         CellInfoData unknownStatus = this.status = CellInfoData.UNKNOWN;
         DataNetworkType unknownType = DataNetworkType.UNKNOWN;
         this.networkType = unknownType.getCode();
         this.carrierId = "-16384";
         long notSet = -16384;
         this.timeStamp = notSet;
         this.bytesTotal = notSet;
         this.activeDays = -16384;
         this.label = "-16384";
         this.detail = "-16384";
         this.startTime = notSet;
         this.endTime = notSet;
         this.source = "-16384";
         this.reason = "-16384";
         this.signalLevel = -16384;
         this.signalQuality = -16384;
         this.dataRate = -16384;
         this.errorCode = -16384;
         this.retryCount = -16384;
         this.attemptCount = -16384;
         this.sampleCount = -16384;
         this.failureCount = -16384;
         this.host = "-16384";
         this.address = "-16384";
         this.performanceResult = ChannelWidth.NOT_PERFORMED.getCode();
         this.transferResult = ResultState.NOT_PERFORMED.toValue();
         this.tpResult = MeteredState.NOT_PERFORMED.getValue();
         this.tpHistoryJson = "[]";
         this.bytesHistoryJson = "[]";
         this.throughputResult = WifiStandard.NOT_PERFORMED.getCode();
         this.latencyHistoryJson = "[]";
         this.serverAddress = "-16384";
         this.eventHistoryJson = "[]";
         this.pingResult = DataAllowedState.NOT_PERFORMED.getValue();
         this.pingHistoryJson = "[]";
         this.jitterResult = SecurityType.NOT_PERFORMED.getCode();
         this.lossResult = RequestTagHolder.NOT_PERFORMED.getValue();
         this.dnsResult = NrBearerState.NOT_PERFORMED.getValue();
         this.summaryText = Constants.padValue(1, String.valueOf(ConnectivityType.NOT_PERFORMED.getCode()));
         this.finalResult = PreferredNetworkMode.NOT_PERFORMED.getValue();
         this.hasPrevious = false;
         this.isStale = false;
         this.isFinal = false;
         // status, timeStamp, signalLevel, eventHistoryJson and summaryText are taken from info
         // for every subtype, before the branches.
         CellInfoData infoStatus = this.status = info.settings;
         this.timeStamp = info.startTime;
         this.signalLevel = info.timezoneOffset;
         this.eventHistoryJson = info.networkCapabilities;
         this.summaryText = info.networkTypes;
         // Cell values are copied by position, not by name: bytesTotal gets cellId, activeDays
         // gets locationAreaCode, and source and reason get the country and network codes.
         // tpResult is set from connectivityCode in both this branch and the Wi-Fi branch.
         if(info instanceof TUCell_Connection_Info) {
            TUCell_Connection_Info cellInfo = (TUCell_Connection_Info)info;
            this.networkType = cellInfo.networkType;
            this.carrierId = cellInfo.networkOperator;
            this.bytesTotal = cellInfo.cellId;
            this.activeDays = cellInfo.locationAreaCode;
            this.source = cellInfo.mobile_country_code;
            this.reason = cellInfo.mobile_network_code;
            this.signalQuality = cellInfo.signalStrength;
            this.retryCount = cellInfo.trackingAreaCode;
            this.dataRate = cellInfo.physicalCellId;
            this.attemptCount = cellInfo.channelNumber;
            this.sampleCount = cellInfo.bandwidth;
            this.failureCount = cellInfo.signalQuality;
            this.host = cellInfo.cellDetails;
            this.address = cellInfo.cellTowers;
            // transferResult is the only cell value that is converted, through cellType.toValue().
            this.transferResult = cellInfo.cellType.toValue();
            this.tpResult = cellInfo.connectivityCode;
            this.tpHistoryJson = cellInfo.neighbourCells;
            this.bytesHistoryJson = cellInfo.cellInfoList;
            this.latencyHistoryJson = cellInfo.nearbyWifi;
            this.pingResult = cellInfo.mobileDataState;
            this.pingHistoryJson = cellInfo.value;
            this.lossResult = cellInfo.pathLoss;
            this.finalResult = cellInfo.wifiChannel;
            this.dnsResult = cellInfo.timingAdvance;
         } else if(info instanceof WifiConnectionInfo) {
            WifiConnectionInfo wifiInfo = (WifiConnectionInfo)info;
            this.label = wifiInfo.bssid;
            this.detail = wifiInfo.ssid;
            this.errorCode = wifiInfo.frequency;
            this.performanceResult = wifiInfo.channelWidth;
            this.tpResult = wifiInfo.connectivityCode;
            this.throughputResult = wifiInfo.wifiStandard;
            this.serverAddress = wifiInfo.provisionerName;
            this.jitterResult = wifiInfo.securityType;
         } else if(infoStatus == unknownStatus) {
            // Unknown connection: every value is marked as unknown or error
            this.label = "-32768";
            this.detail = "-32768";
            // These -32768 markers replace the -16384 defaults, including startTime and endTime.
            // They also overwrite eventHistoryJson and summaryText copied from info, while status,
            // timeStamp and signalLevel keep the values from info.
            long unknownValue = -32768;
            this.startTime = unknownValue;
            this.endTime = unknownValue;
            this.errorCode = -32768;
            this.carrierId = "-32768";
            this.bytesTotal = unknownValue;
            this.activeDays = -32768;
            this.source = "-32768";
            this.reason = "-32768";
            this.signalQuality = -32768;
            this.retryCount = -32768;
            this.dataRate = -32768;
            this.attemptCount = -32768;
            this.sampleCount = -32768;
            this.networkType = unknownType.getCode();
            this.failureCount = -32768;
            this.host = "-32768";
            this.address = "-32768";
            this.transferResult = ResultState.UNKNOWN.toValue();
            this.performanceResult = ChannelWidth.UNKNOWN.getCode();
            this.tpResult = MeteredState.UNKNOWN.getValue();
            this.tpHistoryJson = "[]";
            this.bytesHistoryJson = "[]";
            // Among the enum-coded results, ResultState, ChannelWidth and MeteredState use
            // UNKNOWN, and all the others use ERROR.
            this.throughputResult = WifiStandard.ERROR.getCode();
            this.latencyHistoryJson = "[]";
            this.serverAddress = "-32768";
            this.eventHistoryJson = "[]";
            this.pingResult = DataAllowedState.ERROR.getValue();
            this.pingHistoryJson = "[]";
            this.jitterResult = SecurityType.ERROR.getCode();
            this.lossResult = RequestTagHolder.ERROR.getValue();
            this.summaryText = Constants.padValue(1, String.valueOf(ConnectivityType.ERROR.getCode()));
            this.finalResult = PreferredNetworkMode.ERROR.getValue();
            this.dnsResult = NrBearerState.ERROR.getValue();
         }

      }

}

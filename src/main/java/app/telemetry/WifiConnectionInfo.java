/*
 * Builds a WiFi connection record at construction time by reading WifiInfo and, when allowed, scan
 * results. Every field first gets a default, then each is filled by its own chain of branches on
 * API level, CommonUtils.wifiInfoEnabled and permission checks. The scan results gathered early
 * feed both the frequency and channel-width steps. If the WiFi service cannot be reached or no
 * WifiInfo is returned, markError sets all fields and the constructor stops.
 */
package app.telemetry;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.ChannelWidth;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.SecurityType;
import com.tutelatechnologies.sdk.framework.WifiStandard;

import java.util.Iterator;
import java.util.List;

/**
 * Captures WiFi-specific connection details at the time the snapshot is created.
 *
 * Extends {@link ConnectionInformation}.
 */
public class WifiConnectionInfo extends ConnectionInformation {

    public String bssid;
    public String ssid;
    public int frequency;
    public int channelWidth;
    public int wifiStandard;
    public String provisionerName;
    public int securityType;

    /**
     * @param context   the context used to reach the WiFi and telephony services
     * @param timestamp epoch-millisecond timestamp of the snapshot
     * @param type      the current connection type (determines whether collection is skipped)
     */
    public WifiConnectionInfo(Context context, long timestamp, CellInfoData type) {
        // The last super argument is true only for UNKNOWN, the same case that returns right after
        // the defaults below.
        super(context, timestamp, type, type == CellInfoData.UNKNOWN);

        bssid = "-16384";
        ssid = "-16384";
        frequency = -32768;
        channelWidth = ChannelWidth.NOT_PERFORMED.getCode();
        wifiStandard = WifiStandard.NOT_PERFORMED.getCode();
        provisionerName = "-16384";
        securityType = SecurityType.NOT_PERFORMED.getCode();

        // With UNKNOWN the defaults are kept and no WiFi service is touched.
        if (type == CellInfoData.UNKNOWN) {
            return;
        }

        final WifiManagerHelper wifiHelper = WifiManagerHelper.from(context);

        if (!wifiHelper.isAvailable()) {
            markError();
            AppLogger.log(LogLevel.ERROR.code, "TUConnection_WIFI_Info",
                    "WifiManager system service could not be acquired when creating WiFi info object", null);
            return;
        }

        final boolean hasARPermission;
        // Scan access is decided by API level. On API 29 and up it checks hasPermission(context,
        // true); on API 23 to 28 it checks hasPermission(context, false); on API 22 and below it
        // is false. Example: API 26 with the false-variant permission granted yields true.
        if ((Build.VERSION.SDK_INT > 28 && CommonUtils.hasPermission(context, true)) ||
                (Build.VERSION.SDK_INT > 22 && Build.VERSION.SDK_INT < 29 &&
                        CommonUtils.hasPermission(context, false))) {
            hasARPermission = true;
        } else {
            hasARPermission = false;
        }

        WifiInfo wifiInfo = null;
        List<ScanResult> scanResults = null;

        // A TextConfig thrown by either call is logged. If it came from getScanResults, the
        // WifiInfo already read is kept and scanResults stays null.
        try {
            wifiInfo = wifiHelper.getWifiInfo();

            if (hasARPermission) {
                scanResults = wifiHelper.getScanResults();
            }
        } catch (TextConfig e) {
            AppLogger.log(LogLevel.WARNING.code, "TUConnection_WIFI_Info", "TUWifiManagerException failed to get WifiInfo: " + e.getMessage(), e);
        }

        if (wifiInfo == null) {
            markError();
            return;
        }

        bssid = CellInfoCollector.getWifiBssid(context, wifiInfo);

        // The SSID is read only when all three checks pass; otherwise it keeps -16384. A null,
        // empty or unknown-ssid reading gives -32768.
        if (CellInfoCollector.isOnWifiWithLocation(context, false) && CommonUtils.wifiInfoEnabled &&
                CellInfoCollector.hasWifiInfoPermission(context)) {
            // retrieve the SSID if available
            String tempSSID = wifiInfo.getSSID();

            if (tempSSID != null && !tempSSID.equals("") && !tempSSID.equals("<unknown ssid>") && !"<unknown ssid>".equalsIgnoreCase(tempSSID)) {
                // if it starts with a quote, remove the quotes
                if (tempSSID.startsWith("\"")) {
                    // Only the leading character is checked, but both the first and last
                    // characters are removed: "Home" in quotes becomes Home.
                    tempSSID = tempSSID.substring(1, tempSSID.length() - 1);
                }

                ssid = tempSSID;
            } else {
                ssid = "-32768";
            }
        } else {
            ssid = "-16384";
        }

        // Collect the frequency
        if (!CommonUtils.wifiInfoEnabled) {
            frequency = -16384;
        } else if (Build.VERSION.SDK_INT >= 21 || (CellInfoCollector.hasWifiInfoPermission(context) && scanResults != null)) {
            if (Build.VERSION.SDK_INT >= 21 && wifiInfo.getFrequency() > 0) {
                frequency = wifiInfo.getFrequency();
            } else if (scanResults != null && !scanResults.isEmpty() && wifiInfo.getBSSID() != null) {
                // otherwise, take the frequency from the scan result of the connected BSSID
                final String currentBssid = wifiInfo.getBSSID();
                int localFreq = -32768;

                for (int i = 0; i < scanResults.size(); i++) {
                    if (currentBssid.equals(scanResults.get(i).BSSID)) {
                        if (scanResults.get(i).frequency > 0) {
                            localFreq = scanResults.get(i).frequency;
                            break;
                        }
                    }
                }

                frequency = localFreq;
            } else {
                frequency = -32768;
            }
        } else {
            frequency = -16384;
        }

        // Calculate channel width using the fromCode method
        int localChannelWidth;
        // Channel width needs API 23, wifiInfoEnabled and scan permission. It is then looked up by
        // the BSSID resolved above. Absent scan results, a BSSID equal to either sentinel string,
        // or a BSSID missing from the scan list all give UNKNOWN.
        if (Build.VERSION.SDK_INT < 23 || !CommonUtils.wifiInfoEnabled || !hasARPermission) {
            // ChannelWidth is only available on SDK version >= 23, and permission needs to be granted
            localChannelWidth = ChannelWidth.NOT_PERFORMED.getCode();
        } else if (scanResults == null) {
            localChannelWidth = ChannelWidth.UNKNOWN.getCode();
        } else if (bssid.equals("-16384") || bssid.equals("-32768")) {
            localChannelWidth = ChannelWidth.UNKNOWN.getCode();
        } else {
            int channelWidthInt = ChannelWidth.UNKNOWN.getCode();
            for (final ScanResult sr : scanResults) {
                if (bssid.equals(sr.BSSID)) {
                    channelWidthInt = ChannelWidth.fromCode(sr.channelWidth).getCode();
                    break;
                }
            }
            localChannelWidth = channelWidthInt;
        }

        channelWidth = localChannelWidth;

        // Collect wifi standard value using the fromCode method.
        int localWifiStandard;
        // Requires API 30 and the same on-WiFi-with-location check used for the SSID; the value is
        // read straight from WifiInfo.
        if (Build.VERSION.SDK_INT < 30 || !CommonUtils.wifiInfoEnabled || !CellInfoCollector.isOnWifiWithLocation(context, false)) {
            localWifiStandard = WifiStandard.NOT_PERFORMED.getCode();
        } else {
            localWifiStandard = WifiStandard.fromCode(wifiInfo.getWifiStandard()).getCode();
        }
        wifiStandard = localWifiStandard;

        // Collect the name of the Wifi network provisioner, if available.
        String localProvisionerName;
        if (context == null) {
            AppLogger.log(LogLevel.WARNING.code, "TUConnectionInformation", "Null Context passed to getWifiProvisionerName", null);
            localProvisionerName = "-16384";
        } else if (!(Build.VERSION.SDK_INT > 30) || !CommonUtils.wifiInfoEnabled) {
            localProvisionerName = "-16384";
        } else {
            try {
                final int subscriptionId = wifiInfo.getSubscriptionId();
                // A subscription id of -1 gives -16384. Otherwise a TelephonyManager scoped to
                // that subscription supplies the SIM operator name. Any exception goes through
                // AppLogger.logException and yields -32768.
                if (subscriptionId == -1) {
                    localProvisionerName = "-16384";
                } else {
                    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    final TelephonyManager telephonyManager = tm.createForSubscriptionId(subscriptionId);
                    localProvisionerName = CellInfoCollector.getSimOperatorName(telephonyManager);
                }
            } catch (Exception e) {
                AppLogger.logException("TUConnectionInformation", e, "getWifiProvisionerName");
                localProvisionerName = "-32768";
            }
        }
        provisionerName = localProvisionerName;

        // Collect the current security type, if supported.
        if (Build.VERSION.SDK_INT > 30 && CommonUtils.wifiInfoEnabled) {
            securityType = SecurityType.fromCode(wifiInfo.getCurrentSecurityType()).getCode();
        } else {
            securityType = SecurityType.NOT_PERFORMED.getCode();
        }
    }

    /**
     * Overwrites all seven fields with fixed values. Each caller returns right after calling it,
     * so nothing later in the constructor overwrites them.
     */
    public final void markError() {
        bssid = "-32768";
        ssid = "-32768";
        frequency = -32768;
        channelWidth = ChannelWidth.UNKNOWN.getCode();
        wifiStandard = WifiStandard.ERROR.getCode();
        provisionerName = "-32768";
        securityType = SecurityType.ERROR.getCode();
    }
}

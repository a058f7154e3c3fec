/*
 * Snapshots the device's connection state at one moment: start time, time-zone offset, metered
 * state, the active network's capability list and the set of connectivity type codes. The
 * constructor fills these in order. When bypassVpnHelperInit is true it stops after the time-zone
 * offset, so the last three fields keep their NOT_PERFORMED or empty defaults. Each query falls
 * back to a fixed error or empty value instead of throwing.
 */
package app.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.ConnectivityType;
import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.MeteredState;
import com.tutelatechnologies.sdk.framework.Constants;
import com.tutelatechnologies.sdk.framework.CommonUtils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

public class ConnectionInformation {

    /**
     * Collection settings, passed through to the metered-state lookup.
     */
    public final CellInfoData settings;

    public long startTime = 0L;

    /**
     * Offset from UTC in seconds, including daylight saving, or -1 if it could not be read.
     */
    public int timezoneOffset = 0;

    public int connectivityCode = MeteredState.NOT_PERFORMED.getValue();

    public String networkCapabilities = "[]";

    /**
     * The default is the NOT_PERFORMED code padded by Constants.padValue, and it is kept when the
     * constructor bypasses the queries.
     */
    public String networkTypes = Constants.padValue(1, String.valueOf(ConnectivityType.NOT_PERFORMED.getCode()));


    // Queries the SDK's stored context; callers that have a context pass it to the constructor below.
    public ConnectionInformation(long startTime, CellInfoData settings, boolean bypassVpnHelperInit) {
        this(RuntimeState.context, startTime, settings, bypassVpnHelperInit);
    }

    public ConnectionInformation(Context context, long startTime, CellInfoData settings, boolean bypassVpnHelperInit) {
        this.settings = settings;

        this.startTime = startTime;
        timezoneOffset = getTimeZoneOffset();

        if (bypassVpnHelperInit) {
            return;
        }

        networkCapabilities = getNetworkCapabilities(context);

        connectivityCode = getMeteredState(context, settings);

        networkTypes = getDeviceConnectionNetworkTypes(context);
    }


    private String getNetworkCapabilities(Context context) {
        // A null context yields the empty list "[]" after a warning, rather than an exception.
        if (context == null) {
            AppLogger.log(LogLevel.WARNING.code, "TUConnectionInformation", "Null Context passed to getNetworkCapabilities", null);
            return "[]";
        }

        // Return if Android prior to 12
        if (Build.VERSION.SDK_INT <= 30) {
            return "[]";
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return "[]";
            }

            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

            if (capabilities == null) {
                return "[]";
            }

            // Passes the raw capability int array to CommonUtils.bandsToString to get the stored
            // text form.
            return CommonUtils.bandsToString(capabilities.getCapabilities());

        } catch (Exception e) {
            AppLogger.logException("TUConnectionInformation", e, "getNetworkCapabilities");
        }

        return "[]";
    }

    private int getMeteredState(final Context context, final CellInfoData settings) {
        return CellInfoCollector.getMeteredState(context, settings);
    }

    private String getDeviceConnectionNetworkTypes(Context context) {
        ConnectivityManager manager;
        // A null context makes getSystemService throw NullPointerException, which lands in this
        // catch and returns the padded ERROR code.
        try {
            manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            if (manager == null) {
                return Constants.padValue(1, String.valueOf(ConnectivityType.ERROR.getCode()));
            }
        } catch (Exception e) {
            AppLogger.log(LogLevel.WARNING.code, "TUConnectionInformation",
                    "Exception getting connection network type " + e, e);
            return Constants.padValue(1, String.valueOf(ConnectivityType.ERROR.getCode()));
        }

        //use a set to remove duplicate types
        Set<Integer> types = new LinkedHashSet<>();

        // The legacy NetworkInfo type is added first, and with no active network the ERROR code
        // takes its place. Insertion order is kept, so this code always leads the joined list.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            types.add(ConnectivityType.ERROR.getCode());
        } else {
            int type = info.getType();
            types.add(ConnectivityType.fromLegacyType(type).getCode());
        }

        // getActiveNetwork needs API 23, so older devices report only the legacy type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return CommonUtils.joinList(types);
        }

        NetworkCapabilities capabilities = null;
        try {
            capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        } catch (Exception e) {
            AppLogger.log(LogLevel.WARNING.code, "TUConnectionInformation", "Exception getting getNetworkCapabilities " + e.getMessage(), e);
            return CommonUtils.joinList(types);
        }
        if (capabilities == null) {
            return CommonUtils.joinList(types);
        }

        // Each transport the active network carries adds its code, and a code already in the set
        // is not repeated. For example, a null NetworkInfo plus a cellular transport yields ERROR
        // then TYPE_MOBILE. A legacy type mapping to TYPE_MOBILE plus a cellular transport yields
        // TYPE_MOBILE only once.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            types.add(ConnectivityType.TYPE_MOBILE.getCode());
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            types.add(ConnectivityType.TYPE_WIFI.getCode());
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            types.add(ConnectivityType.TYPE_BLUETOOTH.getCode());
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            types.add(ConnectivityType.TYPE_VPN.getCode());
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            types.add(ConnectivityType.TYPE_ETHERNET.getCode());
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            types.add(ConnectivityType.TYPE_WIFI_AWARE.getCode());
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
            types.add(ConnectivityType.TYPE_LOWPAN.getCode());
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) {
            types.add(ConnectivityType.TYPE_USB.getCode());
        }

        return CommonUtils.joinList(types);
    }

    private int getTimeZoneOffset() {
        try {
            // getOffset returns milliseconds for the current instant, so dividing by 1000 gives
            // seconds: a zone at UTC+5:30 gives 19800000 / 1000 = 19800.
            return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        } catch (Exception e) {
        }
        // Reached only if the lookup throws; the exception is discarded without logging.
        return -1;
    }
}

/*
 * Builds and uploads one connection report per instance, for either a Wi-Fi or a cellular
 * connection. The constructor captures several values up front: identifiers, battery state, SIM
 * and device details, and the last location when the location service has one. It also records the
 * report time in static fields and preferences, but only when both the deployment key and the
 * device id are set. The network fields (ssid/bssid or mcc/mnc/lac/cid/technology/provider) are
 * not assigned in this class, and run() sends whatever they hold when it executes, as JSON in a
 * POST. A 200 response stamps the daily check-in time that isDailyCheckInDue reads on the next
 * run.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;


import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.BatteryState;
import com.tutelatechnologies.sdk.framework.CommonUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnDetailsReporter implements Runnable {
    private static final String LOG_TAG = "TUConnDetailsReporter";
    public final Context context;
    /**
     * Shared by all instances, with one field per report kind. A value of 0 means not yet loaded,
     * which makes getLastReportTime read the persisted value.
     */
    public static long lastWiFiReportTime;
    public static long lastCellReportTime;
    public final boolean wifi;
    public String deploymentKey;
    public String sdkVersion;
    public String appId;
    public final int batteryState;
    public final String simProvider;
    public final String model;
    public final String manufacturer;

    public final boolean enabled;

    public String ssid;
    public String bssid;
    public String mcc;
    public String mnc;
    public int lac;
    public long cid;
    public int technology;
    /**
     * These are sentinel defaults. isUnsetValue treats "-32768" and "-16384" as missing, and the
     * location fields keep -16384 when no location is available, so the payload still carries
     * every location key.
     */
    public String provider = "-32768";
    public double latitude = -16384;
    public double longitude = -16384;
    public double horizontalAccuracy = -16384;
    public double verticalAccuracy = -16384;
    public double altitude = -16384;
    public int age = -16384;

    /**
     * Set to false by the constructor when the deployment key or device id is unset; run() itself
     * never reads this flag.
     */
    public Boolean reportable = true;
    public final String simMcc;
    public final String simMnc;

    /**
     * The date is saved as the last Wi-Fi or cell report time only on the reportable path; when
     * the key or id is missing, neither the static field nor the preference changes.
     */
    public ConnDetailsReporter(final Context context, final boolean wifi, final boolean enabled,
            final long date) {
        this.wifi = wifi;
        this.enabled = enabled;

        this.deploymentKey = SdkPrefs.getDeploymentKey(context);
        this.appId = DeviceIdStore.getDeviceId(context);
        this.sdkVersion = "11.0.75";

        final SharedPreferences prefs = PrefsProvider.getPreferences(context);
        // Falls back to the unknown battery code when no state has been stored yet.
        this.batteryState = prefs.getInt("BATTERY_STATE",
                BatteryState.TUDeviceBatteryStateUnknown.getCode());

        this.simProvider = SdkPrefs.getFrameworkLogger(context).getSimProvider();

        this.simMcc = SdkPrefs.getFrameworkLogger(context).mcc;
        this.simMnc = SdkPrefs.getFrameworkLogger(context).mnc;

        this.model = Build.MODEL;
        this.manufacturer = Build.MANUFACTURER;

        if (isUnsetValue(deploymentKey) || isUnsetValue(appId)) {
            this.reportable = false;
        } else {
            if (wifi) {
                lastWiFiReportTime = date;
                SdkPrefs.saveLong(context, "sharedPreferencesLastWiFiReportTime", date);
            }
            else {
                lastCellReportTime = date;
                SdkPrefs.saveLong(context, "sharedPreferencesLastCellReportTime", date);
            }
        }

        // Either a live connection or a cached last fix is enough to copy the rounded coordinates,
        // accuracies, altitude and elapsed seconds; otherwise the -16384 defaults stay.
        if (GoogleLocationService.connected || GoogleLocationService.hasLastLocation()) {
            this.latitude = GoogleLocationService.lastRoundedLat;
            this.longitude = GoogleLocationService.lastRoundedLng;
            this.horizontalAccuracy = GoogleLocationService.lastAccuracy;
            this.verticalAccuracy = GoogleLocationService.lastVerticalAccuracy;
            this.altitude = GoogleLocationService.lastAltitude;
            this.age = GoogleLocationService.elapsedSeconds();
        }

        // Assigned last; the steps above use the constructor parameter, not this field.
        this.context = context;
    }

    /**
     * Puts the stored string into json_object under param_name and returns true only when the
     * report is Wi-Fi, enabled is true, the runtime enabled flag is set (null counts as false), a
     * last location exists and the stored value is non-null. Every other path returns false.
     */
    public static boolean addStoredParam(final Context context, final boolean wifi, final boolean enabled,
            final String id_key, final String param_name, final JSONObject json_object) throws JSONException {
        if (wifi && enabled && CommonUtils.orDefault(RuntimeState.getHelper().enabledFlag, false)
                && GoogleLocationService.hasLastLocation()) {
            final String string;
            try {
                // A failed read is logged and turned into false; only a JSONException from put can
                // escape this method.
                final SharedPreferences prefs = context.getSharedPreferences(SdkPrefs.getConfigPrefsName(context), Context.MODE_PRIVATE);
                string = prefs.getString(id_key, null);
            } catch (Exception e) {
                AppLogger.log(LogLevel.WARNING.code, "TUDeviceInfo", "Get String Parameter failed:" + e.getMessage(), e);
                return false;
            }

            if (string == null) {
                return false;
            }

            json_object.put(param_name, string);
            return true;
        } else if (!wifi || GoogleLocationService.hasLastLocation() && enabled) {
            DeviceInfo.removeStoredId(context, id_key);
        }

        return false;
    }

    // Empty strings and the sentinel values count as missing.
    public static boolean isUnsetValue(final String value) {
        return value == null || value.equals("") || value.equals("-32768") || value.equals("-16384");
    }

    /**
     * Returns the cached time and reloads it from preferences only while the cache is 0. If the
     * persisted value is also 0, the cache stays 0 and every call reads preferences again.
     */
    public static long getLastReportTime(final Context context, final boolean wifi) {
        if (!wifi) {
            if (lastCellReportTime == 0) {
                lastCellReportTime = SdkPrefs.getLong2(context,
                        "sharedPreferencesLastCellReportTime");
            }

            return lastCellReportTime;
        }

        if (lastWiFiReportTime == 0) {
            lastWiFiReportTime = SdkPrefs.getLong2(context, "sharedPreferencesLastWiFiReportTime");
        }

        return lastWiFiReportTime;
    }

    /**
     * The gap must be strictly over 24 hours (86,400,000 ms). Exactly 86,400,000 ms later returns
     * false.
     */
    public final boolean isDailyCheckInDue(final long currentTimeMillis) {
        // Only saveDailyCheckInTime writes this stamp, after a 200 response, so failed uploads
        // leave the check-in due. For example, last 1,000 and now 86,401,001 give a difference of
        // 86,400,001, which is over the limit and returns true.
        final long lastDailyCheckInTime = SdkPrefs.getLong2(
                this.context, "sharedPreferencesLastDailyCheckinTime");

        final long timeDifference = currentTimeMillis - lastDailyCheckInTime;

        return timeDifference > 86400000L;
    }

    public final void saveDailyCheckInTime(final long currentTimeMillis) {
        SdkPrefs.saveLong(
                this.context, "sharedPreferencesLastDailyCheckinTime", currentTimeMillis);
    }

    /**
     * Runs the whole upload synchronously on the calling thread. Failures are logged and never
     * rethrown, and the connection and stream are released in finally.
     */
    @Override
    public void run() {
        if (context == null) {
            return;
        }

        // An expired deployment key stops the report before any timestamp or network work.
        if (DeploymentKeyRegistration.checkExpired(context)) {
            return;
        }

        // The time is taken before the pause, so both the payload and any saved check-in time
        // reflect when run() started.
        final long currentTimeMillis = System.currentTimeMillis();

        try {
            Thread.sleep(100);
        } catch (final InterruptedException e) {
            // An interruption is only printed; the interrupt flag is not restored and the upload
            // continues.
            e.printStackTrace();
        }

        HttpURLConnection urlConnection = null;
        DataOutputStream dataOutputStream = null;
        try {
            // No separator is inserted between the environment base and "v3", so the result reads
            // base + "v3/wifi?os=android&...". Locale.ENGLISH keeps the %d API level in ASCII
            // digits.
            final URL url = new URL(String
                    .format(Locale.ENGLISH, "%s%s%s?os=android&osVersion=%s&sdkVersion=%s&apiVersion=%d",
                            RuntimeState.getHelper().environment, "v3",
                            wifi ? "/wifi" : "/cell", Build.VERSION.RELEASE,
                            "11.0.75", Build.VERSION.SDK_INT));
            final URLConnection uc = url.openConnection();

            // Only HTTPS connections get a new TLS context. Initialising it with null key and
            // trust managers uses the platform defaults.
            if (uc instanceof HttpsURLConnection) {
                final SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                ((HttpsURLConnection)uc).setSSLSocketFactory(sc.getSocketFactory());
                urlConnection = (HttpsURLConnection)uc;
            } else {
                urlConnection = (HttpURLConnection)uc;
            }

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Authorization", "YOUR_API_KEY");

            urlConnection.setUseCaches(false);

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            // Each timeout is 10 seconds; when one expires it surfaces as an IOException and is
            // logged at INFO below.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            // getOutputStream() connects, so the method and request properties must be set before
            // this line.
            dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());

            final JSONObject jsonObject = new JSONObject();

            jsonObject.put("version", "3.5");
            jsonObject.put("timestamp", currentTimeMillis);
            jsonObject.put("deploymentKey", deploymentKey);
            jsonObject.put("sdkVersion", sdkVersion);
            jsonObject.put("model", model);
            jsonObject.put("manufacturer", manufacturer);
            jsonObject.put("batteryState", batteryState);

            // The key is added only when the check-in is due; when it is not due, the key is
            // absent rather than false.
            if (isDailyCheckInDue(currentTimeMillis)) {
                jsonObject.put("dailyCheckIn", true);
            }

            jsonObject.put("simProvider", simProvider);

            jsonObject.put("simMcc", simMcc);
            jsonObject.put("simMnc", simMnc);

            // The location fields still hold -16384 when the constructor found no location.
            final JSONObject locationJsonObject = new JSONObject();

            locationJsonObject.put("latitude", latitude);
            locationJsonObject.put("longitude", longitude);
            locationJsonObject.put("horizontalAccuracy", horizontalAccuracy);
            locationJsonObject.put("verticalAccuracy", verticalAccuracy);
            locationJsonObject.put("altitude", altitude);

            locationJsonObject.put("age", age);

            jsonObject.put("location", locationJsonObject);
            jsonObject.put("userAgent", DeviceInfo.getUserAgent());

            final JSONObject idJsonObject = new JSONObject();

            idJsonObject.put("tutela", appId);

            // The boolean result is ignored. The call matters for its effect on idJsonObject and
            // for its possible removal of the stored id.
            addStoredParam(this.context, this.wifi, RuntimeState.getHelper().sendFlag, "app_config0", "stringParam", idJsonObject);

            jsonObject.put("id", idJsonObject);

            // Wi-Fi reports carry only ssid and bssid, and cell reports only the radio fields.
            // JSONObject.put with a null value removes the key, so unset string fields are left
            // out.
            if (wifi) {
                jsonObject.put("bssid", bssid);
                jsonObject.put("ssid", ssid);
            } else {
                jsonObject.put("mcc", mcc);
                jsonObject.put("mnc", mnc);
                jsonObject.put("lac", lac);
                jsonObject.put("cid", cid);
                jsonObject.put("technology", technology);
                jsonObject.put("provider", provider);
            }

            // The body is written in one call and flushed before getResponseCode(), which
            // completes the request and waits for the reply.
            dataOutputStream.writeBytes(jsonObject.toString());

            dataOutputStream.flush();

            final int responseCode = urlConnection.getResponseCode();

            // Only exactly 200 counts as success; any other code, including other 2xx codes, is
            // logged and leaves the check-in time unchanged.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                AppLogger.log(LogLevel.WARNING.code, LOG_TAG,
                        "Unable to report cdr, response code: " + responseCode, null);
            } else {
                saveDailyCheckInTime(currentTimeMillis);
                urlConnection.getInputStream().close();
            }
        } catch (final NoSuchAlgorithmException e) {
            AppLogger.log(LogLevel.WARNING.code, LOG_TAG, "NoSuchAlgorithmException: " + e.getMessage(), e);
        } catch (final KeyManagementException e) {
            AppLogger.log(LogLevel.WARNING.code, LOG_TAG, "KeyManagementException: " + e.getMessage(), e);
        } catch (final JSONException e) {
            AppLogger.log(LogLevel.WARNING.code, LOG_TAG, "JSONException: " + e.getMessage(), e);
        } catch (final ProtocolException e) {
            AppLogger.log(LogLevel.WARNING.code, LOG_TAG, "ProtocolException: " + e.getMessage(), e);
        } catch (final MalformedURLException e) {
            AppLogger.log(LogLevel.WARNING.code, LOG_TAG, "MalformedURLException: " + e.getMessage(), e);
        } catch (final java.io.IOException e) {
            // An IOException, which includes timeouts and refused connections, is logged at INFO,
            // a lower level than the other failures.
            AppLogger.log(LogLevel.INFO.code, LOG_TAG, "IOException: " + e.getMessage(), e);
        } catch (final OutOfMemoryError e) {
            // The error is logged without attaching the throwable.
            AppLogger.log(LogLevel.WARNING.code, LOG_TAG, "Out of memory.: " + e.getMessage(), null);
        } catch (final Exception e) {
            AppLogger.log(LogLevel.WARNING.code, LOG_TAG, "Unable to report cdr, response code2: " + e.getMessage(), e);
        } finally {
            // disconnect runs before the stream is closed; an exception from either step is logged
            // and not propagated.
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
            } catch (Exception xe) {
                AppLogger.log(LogLevel.WARNING.code, LOG_TAG, xe.getMessage(), xe);
            }
        }
    }
}

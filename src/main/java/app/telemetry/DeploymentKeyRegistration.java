/*
 * Validates a deployment key in two stages and reports the outcome through local broadcasts.
 * startCheckAsync queues OfflineKeyCheck on the shared executor. That task first compares the
 * middle part of the key with a value computed from the outer parts and the package name, then
 * calls checkDeploymentKey, which asks the remote check URL and verifies the signed reply.
 * registerDeploymentKey obtains a new key through fetchDeploymentKey's POST. All methods share
 * static state: the last validated key, a cached expiration time in seconds, and an error log to
 * which each failure appends a numeric code.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.R$layout;
import androidx.appcompat.widget.AppCompatHintHelper;

import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.ResetHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeploymentKeyRegistration {
    /**
     * Key that last passed the server check; checkDeploymentKey skips the network while the key is
     * unchanged and the cached expiration is not past.
     */
    public static String validatedKey = "";
    // -16384 marks the expiration time as not yet loaded from the preferences
    public static long cachedExpiration = -16384;
    /**
     * Failure codes accumulated by recordError, for example "6851 6757"; a successful server check
     * or a well-formed registration reply resets it to "".
     */
    public static String errorLog = "";
    /**
     * Length limit used by recordError: the log is replaced only while its current length is at
     * most 41 characters.
     */
    public static int maxErrorLength = 41;
    /**
     * Set by checkExpired so that the reset and recheck fire only once per expiry period instead
     * of on every call.
     */
    public static boolean expired = false;

    public static void startCheckAsync(Context context, String key, boolean useAllKeys, boolean startFramework) {
        // The request carries the key and the flags; OfflineKeyCheck later reads the key from
        // request.label and the broadcast decision from request.secure.
        PhoneRequest request = new PhoneRequest(context, key, null, useAllKeys, null, startFramework);
        try {
            // The check runs off the caller's thread; an executor failure is only printed, so no
            // result broadcast is sent.
            RuntimeState.getExecutor().execute(new OfflineKeyCheck(request));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass the old log plus a new code, so the log grows: starting from "" and calling
     * with errorLog + "6851" and then errorLog + " 6757" gives "6851 6757".
     */
    public static void recordError(String errorCode) {
        AppLogger.log(LogLevel.WARNING.code, "TURegistration", "Token check failed with errorCode " + errorCode, null);
        // The length check is on the old log, so one more append can push it past 41. After that
        // every later code is dropped until something resets the log.
        if (errorLog.length() <= maxErrorLength) {
            errorLog = errorCode;
        }
    }

    /**
     * Runnable that performs the offline format check, the server check and the result broadcast
     * for one request.
     */
    public static class OfflineKeyCheck implements Runnable {
        public PhoneRequest request;

        public OfflineKeyCheck(PhoneRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            PhoneRequest current = request;
            Context context = current.context;
            // The key to check; a null key is recorded with its own code and skips the generic
            // failure code below.
            String dk = current.label;
            boolean startFramework = current.verbose;
            boolean checkResult = false;
            boolean offlineCheckPassed = false;
            boolean keyMissing = false;
            try {
                if (dk == null) {
                    recordError(errorLog + String.valueOf(6951) + " DK is null");
                    keyMissing = true;
                } else {
                    // The key has the form "<part>-<hash>-<part>"; the hash must match the package
                    String[] parts = dk.split("-");
                    // Only exactly three parts are accepted: "a-b-c" splits into 3 parts, but
                    // "a-b" or "a-b-c-d" records code 6851 and fails.
                    if (parts.length == 3) {
                        // Computed from the first and third parts plus the package name; the
                        // comparison on the next line ignores case on both sides.
                        String expectedHash = AppCompatHintHelper.b(parts[0], parts[2], context.getPackageName());
                        if (parts[1].toLowerCase().equals(expectedHash.toLowerCase())) {
                            offlineCheckPassed = true;
                        }
                    } else {
                        recordError(errorLog + String.valueOf(6851));
                    }
                }
            } catch (Exception e) {
                // An exception here leaves offlineCheckPassed false, so it falls through to the
                // generic failure code below.
                AppLogger.log(LogLevel.WARNING.code, "TURegistration", "Offline_DK_Check failed: " + e.getMessage(), e);
            }
            // A wrong format, a mismatch or an exception all append code 6757. A null key already
            // logged 6951 and is excluded.
            if (!offlineCheckPassed && !keyMissing) {
                recordError(errorLog + " " + String.valueOf(6757));
            }

            if (!offlineCheckPassed) {
                // A key that fails offline is removed from the preferences without contacting the
                // server.
                SdkPrefs.removeKey(context, "DeploymentKey");
            } else if (checkDeploymentKey(context, dk)) {
                SdkPrefs.putString(context, null, "DeploymentKey", dk);
                checkResult = true;
            }

            // The result is recorded on the request before broadcasting, so receivers read it from
            // the request extra.
            request.setEnabled(checkResult);
            try {
                PhoneRequest finished = request;
                // Only requests whose secure flag is set get a broadcast; otherwise the result
                // stays on the request object alone.
                if (finished.secure) {
                    Intent intent = new Intent("tusdk_12");
                    intent.putExtra("tusdk_13", finished);
                    LocalBroadcaster.getInstance(finished.context).sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the expiration time (in seconds) from the preferences once per process and caches it.
     * A missing, empty or unparseable value is cached as 0, which checkExpired treats as already
     * expired.
     */
    public static long getExpirationTime(Context context) {
        if (cachedExpiration == -16384) {
            long exp = 0;
            try {
                String expiredStr = SdkPrefs.getGlobalString(context, "GetDKExpirationTime");
                if (expiredStr != null && !expiredStr.equals("")) {
                    exp = Long.parseLong(expiredStr);
                }
            } catch (Exception e) {
                AppLogger.log(LogLevel.ERROR.code, "TURegistration", e.getMessage(), e);
            }
            cachedExpiration = exp;
        }
        return cachedExpiration;
    }

    public static void setExpirationTime(Context context, long value) {
        try {
            // The cache is updated before the write, so getExpirationTime returns the new value
            // even if persisting it fails.
            cachedExpiration = value;
            SdkPrefs.putString(context, null, "GetDKExpirationTime", String.valueOf(value));
        } catch (Exception e) {
            AppLogger.log(LogLevel.ERROR.code, "TURegistration", e.getMessage(), e);
        }
    }

    /**
     * Returns the stored time of the last successful server check in seconds, or -32768 when
     * nothing is stored (0) or reading fails.
     */
    public static long getLastCheckTime(Context context) {
        long timeout = 0;
        try {
            timeout = SdkPrefs.getLong2(context, "DK_LAST_TIME");
        } catch (Exception e) {
            AppLogger.log(LogLevel.ERROR.code, "TURegistration", e.getMessage(), e);
        }
        if (timeout != 0) {
            return timeout;
        }
        return -32768;
    }

    public static void setLastCheckTime(Context context, long value) {
        try {
            SdkPrefs.saveLong(context, "DK_LAST_TIME", value);
        } catch (Exception e) {
            AppLogger.log(LogLevel.ERROR.code, "TURegistration", e.getMessage(), e);
        }
    }

    /**
     * A missing value reads as not expired. Any string other than "true" (ignoring case) also
     * gives false, while a read exception gives true.
     */
    public static boolean isDkExpired(Context context) {
        try {
            String expiredStr = SdkPrefs.getGlobalString(context, "GetDKExpired");
            return expiredStr != null ? Boolean.valueOf(expiredStr) : false;
        } catch (Exception e) {
            return true;
        }
    }

    public static void setDkExpired(Context context, boolean value) {
        try {
            SdkPrefs.putString(context, null, "GetDKExpired", String.valueOf(value));
        } catch (Exception e) {
            AppLogger.log(LogLevel.ERROR.code, "TURegistration", e.getMessage(), e);
        }
    }

    public static void setTimeToleranceFailure(Context context, boolean value) {
        try {
            SdkPrefs.putString(context, null, "TimeToleranceFailure", String.valueOf(value));
        } catch (Exception e) {
            AppLogger.log(LogLevel.WARNING.code, "TURegistration", e.getMessage(), e);
        }
    }

    public static String getErrorLog() {
        return errorLog;
    }

    /**
     * The cached expiration is in seconds and is scaled to milliseconds here. With expiration
     * 1700000000 the cutoff is 1700000000000 ms, and an unset expiration of 0 makes every current
     * time count as expired.
     */
    public static boolean checkExpired(Context context) {
        long currentTime = System.currentTimeMillis();
        if (currentTime > getExpirationTime(context) * 1000L) {
            // The first call after expiry resets the framework and starts an online recheck with
            // the runtime tag. Later calls only return true, until a call sees an unexpired time
            // and clears the flag.
            if (!expired) {
                expired = true;
                ResetHelper.reset(context);
                startCheckAsync(context, RuntimeState.tag, true, false);
            }
            return true;
        }
        expired = false;
        return false;
    }

    /**
     * Returns true when the cached key is still valid or the server accepts the key with a
     * verified signature. Failures append codes to the error log, and 4xx replies also mark the
     * key expired in the preferences.
     */
    public static boolean checkDeploymentKey(Context context, String dk) {
        boolean isValid = false;
        boolean expiredDK = false;
        BufferedReader br = null;

        try {
            long expirationTime = getExpirationTime(context);
            long currentTime = System.currentTimeMillis() / 1000;

            // Both times are in seconds. A key equal to validatedKey whose expiration is not yet
            // past skips the request entirely and is reported valid.
            if (!validatedKey.equals(dk) || expirationTime < currentTime) {
                String urlParameters = String.format(Locale.ENGLISH, "deploymentKey=%s&credentialVersion=%d&algorithmVersion=%d&appVersion=%d&os=android&osVersion=%s&sdkVersion=%s&apiVersion=%d",
                        dk, 3, 1,
                        CommonUtils.getAppVersion(context, null), Build.VERSION.RELEASE,
                        "11.0.75", Build.VERSION.SDK_INT);
                URL url = new URL(RemoteSettings.getInstance(context).checkUrl() + "?" + urlParameters);
                URLConnection connection = url.openConnection();

                connection.setDoInput(true);
                connection.setUseCaches(true);
                connection.setRequestProperty("Authorization", "AUTHORIZATION_TOKEN_PLACEHOLDER");

                int responseCode;
                // Both branches issue a GET and read the status code; the HTTPS branch exists only
                // for the cast.
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setRequestMethod("GET");
                    responseCode = ((HttpsURLConnection) connection).getResponseCode();
                } else {
                    ((HttpURLConnection) connection).setRequestMethod("GET");
                    responseCode = ((HttpURLConnection) connection).getResponseCode();
                }
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // URLConnection.getDate returns 0 when the reply has no Date header, which
                    // makes the clock difference below very large.
                    Long serverUnixTime = connection.getDate() / 1000;
                    String lastTimeStr = connection.getHeaderField("uTimeSecondsSalt");
                    boolean expired = false;
                    boolean tolerancePassed = false;
                    // Without this header tolerancePassed stays false, so the reply is treated as
                    // a clock mismatch rather than as expired.
                    if (lastTimeStr != null) {
                        // The header value is converted by R$layout.b, read as UTF-8 and parsed as
                        // a long, which becomes the new expiration time in seconds.
                        expirationTime = Long.parseLong(new String(R$layout.b(lastTimeStr), "UTF-8"));
                        currentTime = System.currentTimeMillis() / 1000;
                        expired = (expirationTime < currentTime) ? true : false;
                        // The device clock must be within timeTolerance seconds of the server
                        // date. For example, a 30 second gap passes only if the tolerance is above
                        // 30.
                        tolerancePassed = Math.abs(currentTime - serverUnixTime) < RuntimeState.getHelper().timeTolerance ? true : false;
                    }
                    if (!tolerancePassed) {
                        recordError(getErrorLog() + String.valueOf(5197));
                        // The time tolerance failure is persisted only once the retry counter
                        // equals the number of retry delays, so earlier attempts only log the
                        // code.
                        if (RetryCounter.readRetryAttempts(RuntimeState.getContext()) == RetryCounter.retryDelays.length) {
                            AppLogger.log(LogLevel.INFO.code, "TURegistration", "Deployment Key Check Delta Timestamp Error", null);
                            setTimeToleranceFailure(context, true);
                        }
                    } else if (expired) {
                        AppLogger.log(LogLevel.INFO.code, "TURegistration", "Deployment Key Check Timestamp Expired", null);
                        recordError(getErrorLog() + String.valueOf(4896));
                    } else {
                        InputStream input = connection.getInputStream();
                        br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                        StringBuilder inputStr = new StringBuilder();
                        String returnedString;
                        while ((returnedString = br.readLine()) != null) {
                            inputStr.append(returnedString);
                        }
                        String validationResponse = inputStr.toString();
                        // The signature covers the body, the key and the raw salt header, so the
                        // body must be read in full before this call.
                        boolean signatureValid = SignatureVerifier.verifyAttestation(validationResponse, dk, lastTimeStr, connection.getHeaderField("Signature"));
                        if (signatureValid) {
                            // Success requires both a verified signature and the substring "pass"
                            // anywhere in the body.
                            if (validationResponse.contains("pass")) {
                                expiredDK = false;
                                String tempIdList;
                                try {
                                    JSONObject jsonObject = new JSONObject(validationResponse);
                                    JSONArray inputJsonArray = (JSONArray) jsonObject.get("prioritizedSdkIds");
                                    tempIdList = inputJsonArray.toString();
                                    // The array's brackets are removed but its quotes are kept:
                                    // ["a","b"] becomes "a","b". A parse failure or a missing
                                    // field falls back to the stored initialization id list.
                                    tempIdList = tempIdList.substring(1, tempIdList.length() -1);
                                } catch (Exception e) {
                                    tempIdList = SdkPrefs.getPrefString(context, SdkPrefs.getMultiSdkPrefsName(context), "InitializationSDKIdList");
                                }
                                SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context), "PrioritySDKIdList", tempIdList);
                                SdkPrefs.saveSortedPriorityIdList(context);
                                SdkPrefs.saveLastFailTime(context, "");
                                // Caching the key here, together with the persisted expiration,
                                // lets later calls take the short path at the top of the method.
                                validatedKey = dk;
                                errorLog = "";
                                isValid = true;
                                setExpirationTime(context, expirationTime);
                                setDkExpired(context, false);
                                // currentTime is in seconds here, matching what getLastCheckTime
                                // reports.
                                setLastCheckTime(context, currentTime);
                            } else {
                                recordError(getErrorLog() + String.valueOf(9508));
                            }
                        } else {
                            AppLogger.log(LogLevel.INFO.code, "TURegistration", "DK check signature mismatch", null);
                            recordError(getErrorLog() + String.valueOf(9518));
                        }
                    }
                } else {
                    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        AppLogger.log(LogLevel.INFO.code, "TURegistration","DK Check Server Error 403", null);
                        recordError(getErrorLog() + String.valueOf(5112));
                        expiredDK = true;
                    } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        AppLogger.log(LogLevel.INFO.code, "TURegistration","DK Check Error - incorrect param", null);
                        recordError(getErrorLog() + String.valueOf(5113));
                        expiredDK = true;
                    } else if (responseCode > HttpURLConnection.HTTP_BAD_REQUEST && responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        AppLogger.log(LogLevel.INFO.code, "TURegistration","DK Check Error - server error", null);
                        recordError(getErrorLog() + String.valueOf(5114));
                        expiredDK = true;
                    }
                }
            } else {
                isValid = true;
                expiredDK = false;
            }
        } catch (MalformedURLException e) {
            AppLogger.log(LogLevel.WARNING.code, "TURegistration", "Deployment Key Check Error: " + e.getMessage(), e);
            recordError(getErrorLog() + String.valueOf(5636));
        } catch (UnknownHostException uh) {
            AppLogger.log(LogLevel.INFO.code, "TURegistration", "Deployment Key Check Error: " + uh.getMessage(), uh);
            recordError(getErrorLog() + String.valueOf(5651));
        } catch (IOException e) {
            AppLogger.log(LogLevel.INFO.code, "TURegistration", "Deployment Key Check Unknown Server Error: " + e.getMessage(), e);
            recordError(getErrorLog() + String.valueOf(5668));
        } catch (KeyCheckException e) {
            AppLogger.log(LogLevel.WARNING.code, "TURegistration", "Deployment Key Check Error: " + e.getMessage(), e);
            recordError(getErrorLog() + String.valueOf(5686));
        } catch (Exception e) {
            AppLogger.log(LogLevel.ERROR.code, "TURegistration", "Exception in DK Check: " + e.getMessage(), e);
        } finally {
            try {
                // The reader exists only on the path that read a body; other paths leave it null.
                if (br != null) {
                    br.close();
                }
            } catch (Exception closeError) {
                AppLogger.log(LogLevel.WARNING.code, "TURegistration", "DK Check Error while closing BR: " + closeError.getMessage(), closeError);
            }
        }
        // Set only by 4xx replies. The stored expired flag becomes true, and the id lists are
        // cleared only when more than one initialization SDK id is stored.
        if (expiredDK) {
            setDkExpired(context, expiredDK);

            // Several initialization SDK ids are stored: clear them and record the failure time
            if (SdkPrefs.getInitializationSdkIds(context).size() > 1) {
                SdkPrefs.saveLastFailTime(context, String.valueOf(System.currentTimeMillis()));
                SdkPrefs.saveInitializationSdkIds(context, new ArrayList<String>());
                // The sorted priority list is rebuilt after the initialization ids are emptied, so
                // it reflects the cleared list.
                SdkPrefs.saveSortedPriorityIdList(context);
            }
        }
        return isValid;
    }

    public static void registerDeploymentKey(Context context, String key, String referrer) {
        // Fetches a deployment key for the given key and referrer and broadcasts the result.
        PhoneRequest request = new PhoneRequest(context, null, key, false, referrer, true);
        try {
            String dk = fetchDeploymentKey(context, key, referrer);
            // "-32768" is fetchDeploymentKey's failure value; only on success is the new key
            // stored in request.label.
            if (dk.equals("-32768")) {
                request.setEnabled(false);
            } else {
                request.setEnabled(true);
                request.label = dk;
            }

            // Broadcast the result
            Intent intent = new Intent("tusdk_14");
            intent.putExtra("tusdk_15", request);
            LocalBroadcaster.getInstance(request.context).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs a registration request and returns the key from the reply header, or the string
     * "-32768" on any failure. Failure codes are appended to the error log.
     */
    public static String fetchDeploymentKey(Context context, String key, String referrer) {
        boolean paramsOk = true;
        String dk = "";
        BufferedWriter bw = null;
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            // Platform and SDK details go in the query string, while the key, app version and
            // referrer go in the POST body.
            URL url = new URL(String.format(Locale.ENGLISH, "%s?os=android&osVersion=%s&sdkVersion=%s&apiVersion=%d",
                    RemoteSettings.getInstance(context).registerUrl(), Build.VERSION.RELEASE, "11.0.75", Build.VERSION.SDK_INT));

            if (!url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                conn = (HttpsURLConnection) url.openConnection();
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "AUTHORIZATION_TOKEN_PLACEHOLDER");
            conn.setRequestMethod("POST");


            String urlParameters;
            // Without a referrer the key is sent as a registration key; with one, it is sent as an
            // API key together with the package name and referrer.
            if (referrer == null) {
                urlParameters = String.format(Locale.ENGLISH, "registrationKey=%s", key);
            } else {
                urlParameters = String.format(Locale.ENGLISH, "apiKey=%s&packageName=%s&referrer=%s", key, context.getPackageName(), referrer);
            }
            urlParameters = String.format(Locale.ENGLISH, "%s&appVersion=%d&os=android&osVersion=%s&sdkVersion=%s", urlParameters, CommonUtils.getAppVersion(context, null), Build.VERSION.RELEASE, "11.0.75");

            os = conn.getOutputStream();
            bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            bw.write(urlParameters);
            // The body is written and closed before connect and getResponseCode, which send the
            // request and wait for the reply.
            bw.close();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                dk = conn.getHeaderField("TUTELA-DEPLOYMENTKEY");
                // Accepts three alphanumeric groups separated by hyphens, such as "ab1-c2d-3ef".
                // Each group may be empty, so "--" also matches.
                if (dk.matches("[0-9a-zA-Z]*-[0-9a-zA-Z]*-[0-9a-zA-Z]*")) {
                    errorLog = "";
                } else {
                    paramsOk = false;
                    recordError(getErrorLog() + String.valueOf(1808));
                }
                // The reply body is closed unread; only the header carries the key.
                conn.getInputStream().close();
            } else {
                paramsOk = false;
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    recordError(getErrorLog() + String.valueOf(5103));
                    // Error replies close the error stream unread; 403 records code 5103, and
                    // every other non-200 code records 5177.
                    conn.getErrorStream().close();
                } else {
                    AppLogger.log(LogLevel.WARNING.code, "TURegistration", "Registration Error Unknown server error:" + responseCode, null);
                    recordError(getErrorLog() + String.valueOf(5177));
                    conn.getErrorStream().close();
                }
            }
        } catch (MalformedURLException e) {
            AppLogger.log(LogLevel.DEBUG.code, "TURegistration", "Registration Error: " +e.getMessage(), e);
            recordError(getErrorLog() + String.valueOf(1836));
            paramsOk = false;
        } catch (UnknownHostException e) {
            AppLogger.log(LogLevel.DEBUG.code, "TURegistration", "Registration Error: " + e.getMessage(), e);
            recordError(getErrorLog() + String.valueOf(1851));
            paramsOk = false;
        } catch (IOException e) {
            AppLogger.log(LogLevel.DEBUG.code, "TURegistration", "Registration Error: " + e.getMessage(), e);
            recordError(getErrorLog() + String.valueOf(1868));
            paramsOk = false;
        } catch (Exception e) {
            AppLogger.log(LogLevel.DEBUG.code, "TURegistration", "Registration Error: " + e.getMessage(), e);
            recordError(getErrorLog() + String.valueOf(1869));
            paramsOk = false;
        } finally {
            try {
                if (conn != null) {
                    // Runs on every path; closing the writer and stream again after the normal
                    // close leaves the state unchanged.
                    conn.disconnect();
                }
            } catch (Exception e) {
                AppLogger.log(LogLevel.WARNING.code, "TURegistration", e.getMessage(), e);
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                AppLogger.log(LogLevel.WARNING.code, "TURegistration", e.getMessage(), e);
            }
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                AppLogger.log(LogLevel.WARNING.code, "TURegistration", "Error while retrieving DK: " + e.getMessage(), e);
            }
        }
        // On failure the sentinel is returned even if a header value was read, so callers check
        // only for "-32768".
        if (paramsOk) {
            return dk;
        } else {
            return "-32768";
        }
    }
}

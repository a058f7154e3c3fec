/*
 * Keeps a locally stored remote configuration in step with a server copy. ConfigDownloader fetches
 * the body with its headers and rejects it on clock drift, an expired timestamp, an HTTP error
 * status or a failed signature check; it returns the verified body and keeps that body's metadata
 * in verified. refresh runs one at a time on LOCK_UPDATE. It splits the body into top-level JSON
 * objects, replaces every stored key with them, records a hash, the expiry and the signature, and
 * broadcasts the outcome. startTimer runs a single-thread scheduler whose task calls refresh only
 * once the saved expiry time has passed.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.R$dimen;
import androidx.appcompat.R$layout;

import com.tutelatechnologies.sdk.framework.FrameworkController;
import com.tutelatechnologies.sdk.framework.LogLevel;

import app.util.ExceptionLogger;
import app.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ConfigUpdateManager {
    /**
     * Holds the configuration objects by key; the constructor always makes it a
     * SharedPreferencesStore, which refresh and resetMetaTimestamp rely on when they cast it.
     */
    public final ConfigStore store;
    public final LocalBroadcaster broadcaster;

    /**
     * Not final: refresh rebuilds it from the saved deployment key when it is null, and gives up
     * if context is null too.
     */
    public ConfigDownloader downloader;
    /**
     * Wraps the same store instance as store, so its updateManagerMeta entry lives in the same
     * preferences that refresh clears.
     */
    public final MetaStore metaStore;
    /**
     * Null, or the scheduler from the latest startTimer; once shut down it is not reused, and
     * startTimer builds a new one.
     */
    public ScheduledExecutorService executor = null;

    public Context context;

    public static final Object LOCK_INIT = new Object();
    /**
     * Static, so refreshes from every instance in the process run one at a time.
     */
    public static final Object LOCK_UPDATE = new Object();
    /**
     * Static lock shared by startTimer and stopTimer, so a start cannot interleave with a stop.
     */
    public static final Object LOCK_TIMER = new Object();

    /**
     * Seconds between scheduled checks; 0 makes startTimer use 3600 and ignore
     * initialDelaySeconds.
     */
    public long updatePeriodSeconds = 0;
    public long initialDelaySeconds = 0;

    public ConfigUpdateManager(Context context) {
        executor = null;
        updatePeriodSeconds = 0;
        initialDelaySeconds = 0;
        this.context = context;
        ConfigStore store = new SharedPreferencesStore(context);
        this.store = store;
        String token = SdkPrefs.getDeploymentKey(context);
        downloader = new ConfigDownloader(token, context);
        broadcaster = LocalBroadcaster.getInstance(this.context);
        metaStore = new MetaStore(store);
        stopTimer();
    }

    /**
     * Builds metadata from response headers, taking the first value of each. The salt header is
     * turned into bytes by R$layout.b, read as UTF-8 and parsed as a long, which becomes
     * expiryTime in seconds; a salt that does not yield digits throws NumberFormatException. A
     * missing salt header makes get return null and throws NullPointerException, which download
     * catches along with the rest. A missing Signature header gives an empty signature.
     */
    public static ConfigMetadata parseMetadata(Map<String, List<String>> fields)
            throws UnsupportedEncodingException {
        ConfigMetadata metadata = new ConfigMetadata();
        metadata.salt = fields.get("uTimeSecondsSalt").get(0);
        if (metadata.salt != null) {
            String saltString = new String(R$layout.b(metadata.salt), "UTF-8");
            metadata.expiryTime = Long.valueOf(saltString);
        } else {
            metadata.expiryTime = 0L;
        }
        metadata.signature = fields.containsKey("Signature") ? fields.get(
                "Signature").get(0) : "";
        return metadata;
    }

    /**
     * Parses a configuration string containing potentially multiple JSON
     * objects. These JSON objects must be top-level literals; each one is
     * returned as a string under its key.
     * 
     * @param conf
     *            The configuration string to parse.
     * @return the top-level objects by key, empty if the configuration is
     *         invalid
     */
    public final Map<String, String> parseTopLevelKeys(String conf) {
        Map<String, String> strings = new HashMap<String, String>();

        // Only the first character is checked, so text with leading whitespace or a top-level
        // array is rejected before any JSON parsing.
        boolean invalid = conf == null || conf.isEmpty()
                || !conf.startsWith("{");

        if (invalid) {
            AppLogger.log(
                    LogLevel.INFO.code,
                    "TUDSCUpdateManager",
                    Strings.concat("Invalid DSC configuration. Result is:[",
                            conf,
                            "]"), null);
            return strings;
        }

        // All-or-nothing: each top-level value must itself be a JSON object, or getJSONObject
        // throws and the map is cleared. For example, {"a":{"x":1},"b":{}} gives a → {"x":1} and b
        // → {}, while {"a":{},"b":1} gives an empty map.
        try {
            JSONObject rootObject = new JSONObject(conf);
            Iterator<String> i = rootObject.keys();
            while (i.hasNext()) {
                String key = i.next();
                JSONObject object = rootObject.getJSONObject(key);
                strings.put(key, object.toString());
            }
        } catch (Exception ex) {
            AppLogger.log(LogLevel.WARNING.code,
                    "TUDSCUpdateManager",
                    "Problem pulling top-level keys out of raw configuration.",
                    ex);
            strings.clear();
        }
        return strings;
    }

    /**
     * Downloads a configuration and replaces the stored one with it.
     * 
     * @param alert
     *            Broadcasts a successful refresh if true.
     */
    public void refresh(boolean alert) {
        synchronized (LOCK_UPDATE) {
            // Read before downloading, because storing a verified download overwrites this
            // signature.
            String originalSignature = getSavedSignature();

            // Rebuilds the downloader from the saved deployment key; with no context there is
            // nothing to build from, so the refresh ends with no broadcast.
            if (downloader == null) {
                if (context != null) {
                    downloader = new ConfigDownloader(
                            SdkPrefs.getDeploymentKey(context), context);
                } else {
                    return;
                }
            }

            DownloadResult result = downloader.download();

            // A true success flag is broadcast as a signature failure, and nothing is stored.
            if (result.success == true) {
                broadcastResult(false, false, true);
                return;
            }

            // Only a body flagged as changed replaces the stored configuration; any other result
            // falls to the else branch and is broadcast as a failed download.
            if (result.changed && (result.config != null)) {
                Map<String, String> newStrings = parseTopLevelKeys(result.config);
                // A body with no usable top-level objects is dropped before anything is cleared,
                // so the previous configuration survives and no broadcast is sent.
                if (newStrings.isEmpty()) {
                    return;
                }
                SharedPreferencesStore preferencesStore = (SharedPreferencesStore) store;
                SharedPreferences.Editor editor = preferencesStore.preferences
                        .edit();
                // Clearing first removes keys that the new body no longer has; commit writes
                // synchronously, so the wipe lands before the new keys.
                editor.clear();
                editor.commit();

                // The meta timestamp is written after the clear because metaStore shares these
                // same preferences, so writing it earlier would wipe it.
                String timestamp = Long.toString(System.currentTimeMillis());
                SharedPreferences.Editor metaEditor = ((SharedPreferencesStore) metaStore.store).preferences
                        .edit();
                metaEditor.putString("updateManagerMeta", timestamp);
                metaEditor.commit();

                for (Map.Entry<String, String> entry : newStrings.entrySet()) {
                    preferencesStore
                            .saveString(entry.getKey(), entry.getValue());
                }

                // If R$dimen.c gives null, the fixed fallback string is stored under dev_config_1
                // instead of a hash.
                byte[] bytes = result.config.getBytes();
                String hash = R$dimen.c(bytes);

                if (hash == null) {
                    hash = "-32768";
                }

                SdkPrefs.putString(context,
                        null,
                        "dev_config_1",
                        hash);

                // The verified expiry and signature are saved only now that the body is stored.
                ConfigMetadata verified = downloader.verified;
                // Expiry is stored as decimal seconds, which getExpiryTime later turns into
                // milliseconds.
                SdkPrefs.putString(context,
                        null,
                        "LastDSCExpiryTime",
                        String
                                .valueOf(verified.expiryTime));
                SdkPrefs.putString(context,
                        null,
                        "LastSuccessfulDSCSignature",
                        verified.signature);

                String refreshedSignature = getSavedSignature();
                // True only when the new signature equals the one read before downloading; with no
                // earlier signature the original is null and this is false. Example: original
                // "abc" and new "abc" give true.
                boolean unchanged = refreshedSignature != null && refreshedSignature
                        .equals(originalSignature);

                // Failures always broadcast, but a successful store is broadcast only when alert
                // is true; the timer passes true.
                if (alert) {
                    broadcastResult(true, unchanged, false);
                }
            } else {
                broadcastResult(false, false, false);
                AppLogger.log(LogLevel.INFO.code,
                        "TUDSCUpdateManager",
                        "Refresh configuration did not replace local, due to no configuration downloaded.",
                        null);
            }
        }
    }

    /**
     * Sends a local broadcast with three boolean extras; refresh sets at most one of download
     * success or signature failure, or neither for a plain failed download.
     */
    public final void broadcastResult(boolean downloadSuccess, boolean unchanged,
            boolean signatureMismatch) {
        Intent intent = new Intent("TU: Configuration_Refreshed");
        intent.putExtra("TU: UNCHANGED_CONFIGURATION", unchanged);
        intent.putExtra("TU: DOWNLOAD_DSC_SUCCESS", downloadSuccess);
        intent.putExtra("SIGNATURE_FAILURE", signatureMismatch);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Start the scheduled periodic download
     */
    public void startTimer() {
        synchronized (LOCK_TIMER) {
            try {
                // A running scheduler is left alone, so repeated calls do not stack tasks.
                if (!isTimerRunning()) {
                    final ConfigUpdateManager self = this;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            AppLogger
                                    .log(LogLevel.INFO.code,
                                            "TUDSCUpdateManager",
                                            new StringBuilder("Expiry Time: ")
                                                    .append(self.getExpiryTime())
                                                    .toString(),
                                            null);

                            // Each tick refreshes only once the saved expiry has passed; with no
                            // saved expiry getExpiryTime gives the epoch, so the first tick
                            // refreshes.
                            if (new Date().after(self.getExpiryTime())) {
                                self.refresh(true);
                            }
                        }
                    };

                    // A new pool on each start, because a shut-down executor cannot be given new
                    // tasks.
                    executor = Executors
                            .newScheduledThreadPool(1);

                    long savedTimer = updatePeriodSeconds;
                    // Example: updatePeriodSeconds 600 and initialDelaySeconds 30 give a first
                    // check after 30 s and then one every 600 s; updatePeriodSeconds 0 gives an
                    // immediate check and then hourly ones.
                    final long initialDelay = savedTimer != 0 ? initialDelaySeconds
                            : 0;
                    final long timerPeriod = savedTimer != 0 ? savedTimer
                            : 3600;

                    if (executor != null && !executor.isShutdown()) {
                        executor
                                .scheduleAtFixedRate(runnable,
                                        initialDelay,
                                        timerPeriod,
                                        TimeUnit.SECONDS);
                    }
                }
            } catch (RejectedExecutionException e) {
                AppLogger.log(LogLevel.WARNING.code,
                        "TUDSCUpdateManager",
                        "Error while scheduling Runnable in esTimer.",
                        e);
            } catch (Exception ex) {
                AppLogger.log(LogLevel.ERROR.code,
                        "TUDSCUpdateManager",
                        "Error while starting DSC periodic updater.",
                        ex);
            }
        }
    }

    /**
     * Stop the scheduled periodic download
     */
    public void stopTimer() {
        synchronized (LOCK_TIMER) {
            if (isTimerRunning()) {
                // shutdownNow also tries to interrupt a refresh already running on the scheduler
                // thread; afterwards isTimerRunning is false and startTimer can start again.
                executor.shutdownNow();
            }
        }
    }

    /**
     * Returns whether the scheduled download task is active
     * 
     * @return boolean true or false
     */
    public boolean isTimerRunning() {
        return executor != null && !executor.isShutdown();
    }

    /**
     * Sets updateManagerMeta to "0" in the shared preferences, overwriting the time that refresh
     * last recorded.
     */
    public void resetMetaTimestamp() {
        String value = Long.toString(0L);
        SharedPreferences.Editor editor = ((SharedPreferencesStore) metaStore.store).preferences
                .edit();
        editor.putString("updateManagerMeta", value);
        editor.commit();
    }

    /**
     * Null until a configuration that passed the signature check is stored.
     */
    public String getSavedSignature() {
        return SdkPrefs
                .getGlobalString(context, "LastSuccessfulDSCSignature");

    }

    public Date getExpiryTime() {
        String expiryString = SdkPrefs.getGlobalString(context,
                "LastDSCExpiryTime");
        Date expirationDate = null;
        if (expiryString != null) {
            // The stored value is seconds; for example "120" becomes 120000 ms. A non-numeric
            // stored value throws NumberFormatException.
            long expiryTime = Long.parseLong(expiryString);
            expiryTime *= 1000;
            expirationDate = new Date(expiryTime);
        } else {
            expirationDate = new Date(0L);
        }
        return expirationDate;
    }

    /**
     * Holder for the store whose preferences carry updateManagerMeta.
     */
    public static class MetaStore {
        public final ConfigStore store;

        public MetaStore(ConfigStore store) {
            this.store = store;
        }
    }

    /**
     * Downloads the DSC from the online location
     * 
     */
    public static class ConfigDownloader {
        public final String token;
        public HttpDownloader httpClient;
        public final Context context;
        /**
         * The expiry and signature of the last verified download, which refresh() saves once it
         * has stored the body.
         */
        public ConfigMetadata verified;

        /**
         * All downloaders share the one HttpDownloader.instance, created on first use.
         */
        public ConfigDownloader(String deploymentKey, Context context) {
            if (HttpDownloader.instance == null) {
                HttpDownloader.instance = new HttpDownloader();
            }

            this.httpClient = HttpDownloader.instance;
            this.token = deploymentKey;
            this.context = context;
        }

        public final URL buildUrl() {
            URL result = null;

            // Locale.ENGLISH keeps the %d fields in ASCII digits whatever the device locale.
            String test = String
                    .format(Locale.ENGLISH,
                            "%s?token=%s&credentialVersion=%d&algorithmVersion=%d&os=android&osVersion=%s&sdkVersion=%s&apiVersion=%d",
                            RemoteSettings.getInstance(context).configUrl(),
                            token,
                            3,
                            1,
                            Build.VERSION.RELEASE,
                            "11.0.75",
                            Build.VERSION.SDK_INT);

            // A malformed URL is logged and null is returned instead of an exception.
            try {
                result = new URL(test);
            } catch (Exception e) {
                AppLogger.log(LogLevel.WARNING.code,
                        "TUDSCUpdateManager",
                        e.getMessage(),
                        e);
            }

            return result;
        }

        public DownloadResult download() {
            try {
                final URL url = buildUrl();

                if (httpClient == null) {
                    if (context != null) {
                        if (HttpDownloader.instance == null) {
                            HttpDownloader.instance = new HttpDownloader();
                        }

                        httpClient = HttpDownloader.instance;
                    } else {
                        return new DownloadResult(false, null, false);
                    }
                }

                DownloadResult result = httpClient.download(url);

                if (result == null) {
                    AppLogger.log(LogLevel.INFO.code,
                            "TUDSCUpdateManager",
                            "Downloading DSC config failed #1.",
                            null);
                    return new DownloadResult(false, null, false);
                }

                String dsc;

                byte[] dscBytes = result.body;

                // A missing or empty body becomes an empty string, which still goes through the
                // time and signature checks.
                if (dscBytes != null && dscBytes.length != 0) {
                    try {
                        dsc = new String(dscBytes, "UTF-8");
                    } catch (Exception ex) {
                        AppLogger.log(LogLevel.WARNING.code,
                                "TUStandardByteProcessing",
                                ex.getMessage(),
                                ex);
                        dsc = "-32768";
                    }
                } else {
                    dsc = "";
                }

                Map<String, List<String>> headers = result.headers;
                ConfigMetadata metadata = parseMetadata(headers);

                // Both sides of the drift check are in seconds.
                long now = System.currentTimeMillis() / 1000;

                // True when the expiry taken from the salt header is already in the past.
                boolean badTimestamp = metadata.expiryTime < now;

                // Example: now 1000 and serverTime 1300 give a drift of 300; with a limit of 300
                // that is an error, since only a drift strictly below the limit passes.
                long drift = Math.abs(now
                        - result.serverTime);

                boolean timestampError = drift < RuntimeState.getHelper().maxTimeDriftSeconds
                        ? false
                        : true;

                if (timestampError == true) {
                    AppLogger.log(LogLevel.WARNING.code,
                            "TUDSCUpdateManager",
                            "Time Server Validation failed",
                            null);
                    // Clock drift stops the framework, not just this download.
                    FrameworkController.stop(false, true, false, false);
                    return new DownloadResult(false, null, false);
                }

                if (badTimestamp) {
                    AppLogger.log(LogLevel.WARNING.code,
                            "TUDSCUpdateManager",
                            "DSC Download Timestamp Expired",
                            null);
                    return new DownloadResult(false, null, false);
                } else if (timestampError) {
                    AppLogger.log(LogLevel.WARNING.code,
                            "TUDSCUpdateManager",
                            "DSC Download Check Delta Timestamp Error",
                            null);
                    return new DownloadResult(false, null, false);
                }

                String salt = metadata.salt;
                String expectedSignature = metadata.signature;
                int statusCode = result.statusCode;

                // The time checks run before the status check, so an error response without the
                // salt header fails in parseMetadata and ends in the catch block instead.
                if (statusCode >= 400) {
                    AppLogger.log(LogLevel.INFO.code,
                            "TUDSCUpdateManager",
                            "Deployment Configuration Not Available.",
                            null);
                    return new DownloadResult(false, null, false);
                }

                // The signature check covers the decoded body together with the deployment key and
                // the salt.
                if (SignatureVerifier.verifyAttestation(dsc,
                        token,
                        salt,
                        expectedSignature)) {
                    // Expiry and signature are kept only for a verified body; refresh() saves them
                    // once it has stored the configuration itself.
                    verified = metadata;
                    return new DownloadResult(false, dsc, true);
                } else {
                    AppLogger.log(LogLevel.INFO.code,
                            "TUDSCUpdateManager",
                            "Downloaded DSC failed security check.",
                            null);
                    // This is the only return with a true first argument.
                    return new DownloadResult(true, null, false);
                }
            } catch (Exception ex) {
                int level = LogLevel.WARNING.code;
                ExceptionLogger.appendMessageAndLog(ex,
                        new StringBuilder("DSC Download Check  Error: "),
                        level,
                        "TUDSCUpdateManager",
                        ex);
            }
            // Any exception, including header parsing failures, ends here as a plain failure.
            return new DownloadResult(false, null, false);
        }
    }

    /**
     * expiryTime is in seconds, taken from the decoded salt, or 0 when the salt value is null.
     */
    public static final class ConfigMetadata {
        public Long expiryTime;
        public String salt;
        public String signature;
    }
}

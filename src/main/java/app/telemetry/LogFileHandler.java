/*
 * Buffers formatted log entries in memory, appends them to one log file in a background task, and
 * packages that file with a device-info JSON file into a zip that ReportUploader sends. write
 * sanitizes and formats each entry, then hands drained batches to LogWriteTask. A batch written
 * past the half-megabyte mark, or one holding an entry that LogLevel.shouldExport accepts, calls
 * onStart, which queues FlushTask to run onFlush and through it uploadFile. uploadFile builds the
 * zip with packageLogs, and after a successful upload applyConfig wipes the directory and
 * initLogFiles recreates the device-info file. State shared along this path includes the enabled
 * and sending flags, logSize and overSizeLimit, failureCount with retryAllowed, and two preference
 * flags for pending export and logged errors.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.LogLevel;

/**
 * Overrides write, applyConfig and the onStart, onStop and onFlush hooks; its fields are touched
 * from the caller's thread, the executor running LogWriteTask, the network queue and the retry
 * timer.
 */
public final class LogFileHandler extends AbstractLogger {
    /**
     * Set by onStart just before FlushTask is queued; FlushTask is static and reaches a handler
     * only through this field, so the handler that last ran onStart receives the flush.
     */
    public static AbstractLogger activeHandler;
    /**
     * Each lock guards one entry point: setupLock initLogFiles, resetLock applyConfig, sendLock
     * onStop, flushLock onFlush, triggerLock the sending check in onStart, logLock write and
     * exportLock uploadFile; being separate monitors, onFlush and onStop can run at the same time,
     * and the volatile sending flag is the main check against queuing a second upload.
     */
    public static final Object setupLock = new Object();
    public static final Object resetLock = new Object();
    public static final Object sendLock = new Object();
    public static final Object flushLock = new Object();
    public static final Object triggerLock = new Object();
    public static final Object logLock = new Object();
    public static final Object exportLock = new Object();
    /**
     * Runs the one-hour ResetTask; canSend cancels and replaces it each time it refuses a send.
     */
    public Timer retryTimer;
    /**
     * Bytes found in the whole log directory by initLogFiles, zips and device-info file included,
     * plus what LogWriteTask appends afterwards.
     */
    public long logSize;
    /**
     * Once true, LogWriteTask discards batches without writing them; only initLogFiles recomputes
     * it from the directory size.
     */
    public boolean overSizeLimit;
    /**
     * Formatted lines not yet written to disk; write drains them into each LogWriteTask.
     */
    public StringRingBuffer log = null;
    /**
     * Set while an upload is queued or running; onStart and onStop skip queuing another while it
     * is true, and onFlush and RetryTask clear it when they finish.
     */
    public volatile boolean sending = false;
    /**
     * write ignores entries while this is false; initLogFiles sets it only after the directory and
     * device-info file exist, and applyConfig clears it before deleting files.
     */
    public volatile boolean enabled = false;
    /**
     * False while canSend's one-hour block is in force; after construction only ResetTask turns it
     * back to true.
     */
    public boolean retryAllowed;
    /**
     * Mirrors the GetHasErrorInLogs preference; set after a batch with an exported entry is
     * written, and read by applyConfig to decide whether to package logs before a wipe.
     */
    public boolean hasErrors;
    /**
     * Failed uploads counted by onFlush and RetryTask; canSend refuses once it reaches 3, and
     * ResetTask zeroes it.
     */
    public int failureCount;
    public final LogConfig config;

    /**
     * Restores hasErrors from preferences, where Boolean.valueOf gives true only for the text
     * "true" in any letter case and false for null.
     */
    public LogFileHandler(LogConfig logConfig) {
        this.retryAllowed = true;
        this.hasErrors = false;
        this.failureCount = 0;
        this.config = logConfig;
        this.log = new StringRingBuffer();
        Context context = logConfig.context;
        if (context != null) {
            try {
                this.hasErrors = Boolean.valueOf(SdkPrefs.getGlobalString(context, "GetHasErrorInLogs"));
            } catch (Exception e) {
                this.hasErrors = false;
            }
        }

        // initLogFiles must run first so the device-info file exists; applyConfig(true, true) then
        // compares its stored deviceId and wipes the directory, keeping zips, only when the id has
        // changed.
        this.initLogFiles();
        this.applyConfig(true, true);
    }

    /**
     * Recursively sums file lengths below a directory; a missing path gives 0, and so does a plain
     * file or an unlistable directory because listFiles returns null for both; e.g. a directory
     * with a 300-byte file and a subfolder holding a 200-byte file gives 500.
     */
    public static long calculateSize(File file) {
        long size = 0L;
        if (file.exists()) {
            File[] children = file.listFiles();
            if (children == null) {
                return 0L;
            }

            for (File child : children) {
                size += child.isDirectory() ? calculateSize(child) : child.length();
            }
        }

        return size;
    }

    /**
     * Formats one entry as a nine-field line separated by |, queues it in memory and, when the
     * entry or the directory size calls for it, hands the whole queue to a background
     * LogWriteTask; nothing happens while enabled is false.
     */
    @Override
    public void write(int logLevel, String tags, String message, String line) {
        synchronized (logLock) {
            if (enabled) {
                // Exported entries get the last known location and mark the logs as holding
                // errors; flushed entries only force the queue to be written.
                boolean warningOrError = LogLevel.shouldExport(logLevel);
                boolean isDebug = LogLevel.shouldFlush(logLevel);
                long timestamp = System.currentTimeMillis();
                String newLine = null;

                String logString;

                // A null trace becomes an empty field.
                if (line == null) {
                    newLine = "";
                } else {
                    newLine = line;
                }

                try {
                    String lineSeparator = System.getProperty("line.separator");

                    // System.getProperty returns null when the property is unset, so a plain \n is
                    // assumed.
                    if (lineSeparator == null) {
                        lineSeparator = "\n";
                    }

                    // Each entry has to stay on a single line of the log file
                    if (newLine.contains(lineSeparator)) {
                        newLine = newLine.replace(lineSeparator, " ");
                    }
                } catch (Exception e) {
                    // The note is added to the message instead; the regex below still strips line
                    // breaks from all three fields.
                    message = message + " + (Error getting sys property-NEW_LINE: " + System.getProperty("line.separator") + ")";
                }

                // '|' separates the fields and a line break ends the entry, so neither may stay in
                // the message, trace or tag.
                message = String.valueOf(message).replaceAll("[|\\r\\n]", " ");
                newLine = newLine.replaceAll("[|\\r\\n]", " ");
                // String.valueOf turns a null tag, like a null message above, into the text "null"
                // rather than throwing.
                tags = String.valueOf(tags).replaceAll("[|\\r\\n]", " ");

                // The state name comes from BackgroundTracker's current value at the moment the
                // entry is written.
                String appState = AppState.fromValue(BackgroundTracker.currentState).getName();
                // timestamp|code|message|stackTrace|className|latitude|longitude|altitude|appState
                logString = String.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s",
                        timestamp, logLevel, message, newLine, tags, "0.0", "0.0", "0.0", appState);

                // Entries that are not exported keep 0.0 in the three location fields, so the line
                // still has the nine fields buildLogPayload splits on.
                if (warningOrError) {
                    double latitude = GoogleLocationService.lastRoundedLat;
                    double longitude = GoogleLocationService.lastRoundedLng;
                    double altitude = GoogleLocationService.lastAltitude;
                    // -32768 marks a missing location value
                    double invalidValue = -32768;
                    // If any one of the three equals -32768, all three stay 0.0.
                    if (latitude != invalidValue && longitude != invalidValue && altitude != invalidValue) {
                        logString = String.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s",
                                timestamp, logLevel, message, newLine, tags,
                                latitude,
                                longitude,
                                altitude,
                                appState);
                    }
                }

                // This is logSize before the entry; LogWriteTask raises it only after writing, so
                // a burst of entries can all see the same value.
                long size = this.logSize;
                // 1048576 is 1 MiB; once set, overSizeLimit makes LogWriteTask discard batches
                // until initLogFiles recomputes it.
                if (size >= 1048576L) {
                    this.overSizeLimit = true;
                }

                if (this.log == null) {
                    this.log = new StringRingBuffer();
                }

                this.log.add(logString);
                // The queue is written once the directory reaches 524288 bytes (512 KiB) or the
                // entry is exported or flushed, and otherwise stays in memory; e.g. an info entry
                // at logSize 600000 is written with retryOnFail true, so LogWriteTask then calls
                // onStart, while one at logSize 1000 with neither flag stays queued.
                if (size >= 524288L || warningOrError || isDebug) {
                    try {
                        // retryOnFail makes the task call onStart after writing, and
                        // markExportPending makes it record logged errors; an executor failure is
                        // ignored.
                        RuntimeState.getExecutor().execute(new LogWriteTask(this.log.drain(), size >= 524288L || warningOrError, warningOrError));
                    } catch (Exception e) {
                    }
                }
            } else {
                int warning = LogLevel.INFO.code;
            }
        }
    }

    /**
     * Wipes the log directory and rebuilds the log files; with the first flag true it returns at
     * once unless the stored deviceId differs from DeviceInfo's current id, and with the second
     * flag true, files whose name contains .zip survive, so applyConfig(false, true) clears only
     * the raw log while applyConfig(false, false), used after an upload, removes zips too.
     */
    @Override
    public void applyConfig(boolean warningOrError, boolean isDebug) {
        synchronized (resetLock) {
            if (warningOrError) {
                boolean deviceChanged = false;

                try {
                    JSONObject deviceInfo;
                    if ((deviceInfo = readDeviceInfo()) != null && !deviceInfo.getString("deviceId").equals(DeviceInfo.getDeviceId(this.config.context))) {
                        deviceChanged = true;
                    }
                } catch (Exception e) {
                    // A missing or unreadable device-info file leaves deviceChanged false, so the
                    // method returns without touching any file.
                    int warning = LogLevel.WARNING.code;
                }

                if (!deviceChanged) {
                    return;
                }
            }

            // Only the constructor passes true here, so on a device change an unsent log with
            // recorded errors is packaged, and its zip survives the wipe because the second flag
            // is also true.
            if (warningOrError && this.config.logFile.length() > 0L && this.hasErrors) {
                this.packageLogs();
            }

            // Cleared first so write ignores entries while files are being deleted; only
            // initLogFiles sets it again.
            this.enabled = false;
            File[] files = this.config.logDirectory.listFiles();

            if (files == null) {
                return;
            }

            for (File file : files) {
                // Subdirectories are never deleted, and the first file that cannot be deleted ends
                // the method with enabled still false and both preferences unchanged.
                if ((!isDebug || !file.getName().contains(".zip")) && file.isFile() && !file.delete()) {
                    return;
                }
            }

            // Recreates the device-info file and recomputes logSize, then clears both preference
            // flags.
            this.initLogFiles();
            this.setPendingExport(false);
            this.setHasErrorInLogs(false);
        }
    }

    /**
     * Starts an upload when there is something to send, meaning a non-empty log file or a zip
     * whose name holds both tlog_ and .zip; with neither, it only resets the log files. canSend
     * runs before the network check, so a refused send still re-arms the retry timer, and if
     * either check fails the export is marked pending in preferences.
     */
    @Override
    public void onStart() {
        if (this.config.logFile.length() <= 0L && !this.hasZipFiles()) {
            this.applyConfig(false, true);
        } else {
            synchronized(triggerLock) {
                if (!this.sending) {
                    boolean allowed = this.canSend();
                    if (CellInfoCollector.isOnWifiWithLocation(this.config.context, RuntimeState.getHelper().wifiOnly) && allowed) {
                        // Read again because canSend and the network check run in between, and
                        // onStop can set the flag under its own lock.
                        if (!this.sending) {
                            this.sending = true;
                            // FlushTask finds this handler through activeHandler, so the field
                            // must be set before the task is queued.
                            activeHandler = this;
                            int info = LogLevel.INFO.code;
                            System.currentTimeMillis();
                            // pushFirst puts the flush at the front of NetworkRequestQueue;
                            // FlushTask then calls onFlush when the queue runs it.
                            NetworkRequestQueue.pushFirst(new FlushTask(), "_E_LSDK");
                        }
                    } else {
                        this.setPendingExport(true);
                        int warning = LogLevel.WARNING.code;
                    }
                }

            }
        }
    }

    /**
     * Like onStart, but it queues a RetryTask directly instead of FlushTask, leaves activeHandler
     * alone and marks nothing pending when sending is refused; forceExport is true when the log is
     * empty but zips exist, so only the stored zip is sent, e.g. an empty log beside a tlog_ zip
     * gives RetryTask(true).
     */
    @Override
    public void onStop() {
        synchronized(sendLock) {
            boolean logEmpty = this.config.logFile.length() == 0L;
            boolean zipFiles = this.hasZipFiles();
            boolean forceExport = false;
            if (logEmpty && !zipFiles) {
                this.applyConfig(false, true);
            } else {
                if (logEmpty && zipFiles) {
                    forceExport = true;
                }

                boolean allowed = this.canSend();
                if (CellInfoCollector.isOnWifiWithLocation(this.config.context, RuntimeState.getHelper().wifiOnly) && allowed) {
                    if (!this.sending) {
                        this.sending = true;

                        try {
                            NetworkRequestQueue.pushFirst(new RetryTask(forceExport), "_E_LSDK");
                        } catch (Exception e) {
                        }
                    }
                } else {
                    int warning = LogLevel.WARNING.code;
                }
            }

        }
    }

    /**
     * Performs the upload on the calling thread, reached through FlushTask; with an empty log it
     * sends only the stored zip, and it updates failureCount and the pending-export preference
     * from the result, with each branch ending by clearing sending.
     */
    @Override
    public void onFlush() {
        synchronized(flushLock) {
            boolean logEmpty = this.config.logFile.length() == 0L;
            boolean zipFiles = this.hasZipFiles();
            if (logEmpty && !zipFiles) {
                this.sending = false;
            } else {
                boolean allowed = this.canSend();
                if (CellInfoCollector.isOnWifiWithLocation(this.config.context, RuntimeState.getHelper().wifiOnly) && allowed) {
                    this.sending = true;
                    boolean exportSuccessful = this.uploadFile(logEmpty && zipFiles);
                    // Runs even after a failed upload, so the device-info file that packageLogs
                    // deleted is written again and logSize is recomputed.
                    this.initLogFiles();
                    if (exportSuccessful) {
                        int info = LogLevel.INFO.code;
                        this.failureCount = 0;
                        this.setPendingExport(false);
                    } else {
                        int warning = LogLevel.WARNING.code;
                        ++this.failureCount;
                        this.setPendingExport(true);
                    }

                    this.sending = false;
                } else {
                    this.sending = false;
                    this.setPendingExport(true);
                    int warning = LogLevel.WARNING.code;
                }
            }

        }
    }

    /**
     * Returns true only when ReportUploader reports success; normally packageLogs builds the zip
     * first, while uploadZipOnly sends whichever zip findZipFile picks. A successful upload is
     * followed by applyConfig(false, false), deleting every file in the directory, zips included,
     * and a failed one leaves the zip for a later attempt.
     */
    public final boolean uploadFile(boolean uploadZipOnly) {
        synchronized (exportLock) {
            try {
                if (!uploadZipOnly) {
                    File packaged = this.packageLogs();
                    // A null or empty package returns false, and the directory is still wiped,
                    // zips included.
                    if (packaged != null && packaged.length() != 0L) {
                        boolean uploaded;

                        try {
                            // Upload exceptions count as a failed upload instead of escaping.
                            uploaded = ReportUploader.upload(this.config.context, this.config.deploymentKey, this.config.uploadUrl, packaged, true);
                        } catch (Exception e) {
                            uploaded = false;
                        }

                        if (uploaded) {
                            applyConfig(false, false);
                            return true;
                        }
                        return false;
                    }

                    applyConfig(false, false);
                    return false;
                }

                File zipFile = this.findZipFile();
                if (zipFile == null) {
                    return false;
                }

                boolean uploaded;

                try {
                    uploaded = ReportUploader.upload(this.config.context, this.config.deploymentKey, this.config.uploadUrl, zipFile, true);
                } catch (Exception e) {
                    uploaded = false;
                }

                if (!uploaded) {
                    return false;
                }
                applyConfig(false, false);
                return true;
            } catch (Exception e) {
                int warning = LogLevel.WARNING.code;
                e.getMessage();
                return false;
            }
        }
    }

    /**
     * Stores the flag as the text "true" or "false" under sharedPreferencePendingExportLogs; a
     * null context or a failing write is ignored.
     */
    public void setPendingExport(boolean pending) {
        Context context = this.config.context;
        if (context != null) {
            try {
                SdkPrefs.putString(context, null, "sharedPreferencePendingExportLogs", String.valueOf(pending));
            } catch (Exception e) {
                e.getMessage();
            }
        }

    }

    /**
     * Keeps the field and the GetHasErrorInLogs preference in step; the constructor reads the
     * preference back, so the flag outlasts a restart.
     */
    public void setHasErrorInLogs(boolean hasErrors) {
        this.hasErrors = hasErrors;
        Context context = this.config.context;
        if (context != null) {
            try {
                SdkPrefs.putString(context, null, "GetHasErrorInLogs", String.valueOf(hasErrors));
            } catch (Exception e) {
                e.getMessage();
            }
        }

    }

    /**
     * Enables logging only when every config field it checks is non-null (gpsVersion is not among
     * them), the log directory exists or can be made, and the device-info file exists or is
     * written; a failed step returns without touching enabled, so after applyConfig it stays
     * false. overSizeLimit uses a strict > here while write uses >=, so a directory of exactly
     * 1048576 bytes starts under the limit and trips it on the next write.
     */
    public final void initLogFiles() {
        synchronized(setupLock) {
            if (!(this.config != null && this.config.context != null && this.config.dbVersion != null && this.config.deploymentKey != null && this.config.deviceInfoFile != null && this.config.logDirectory != null && this.config.logFile != null && this.config.uploadUrl != null && this.config.sdkVersion != null)) {
                int warning = LogLevel.WARNING.code;
                return;
            }

            if (this.config.logDirectory.exists() || this.config.logDirectory.mkdirs()) {
                if (this.config.deviceInfoFile.exists() || this.writeDeviceInfo()) {
                    this.logSize = calculateSize(this.config.logDirectory);
                    this.overSizeLimit = this.logSize > 1048576L;
                    this.enabled = true;
                }
            }

        }
    }

    /**
     * Overwrites the device-info file with one JSON object of device, build and config values,
     * which buildLogPayload embeds as the device section and applyConfig reads for deviceId; it
     * returns true once the text is handed to the writer.
     */
    public final boolean writeDeviceInfo() {
        FileOutputStream stream = null;
        OutputStreamWriter streamWriter = null;
        BufferedWriter writer = null;
        boolean written = false;

        try {
            stream = new FileOutputStream(this.config.deviceInfoFile, false);
            streamWriter = new OutputStreamWriter(stream, "UTF-8");
            writer = new BufferedWriter(streamWriter);
            LogConfig logConfig = this.config;
            String deviceId = DeviceInfo.getDeviceId(logConfig.context);
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String osVersion = DeviceInfo.getOsVersion();
            String buildNumber = Build.DISPLAY;
            String deploymentKey = logConfig.deploymentKey;
            String sdkVersion = logConfig.sdkVersion;
            String dbVersion = logConfig.dbVersion;
            String gpsVersion = logConfig.gpsVersion;
            JSONObject deviceInfo = new JSONObject();

            try {
                deviceInfo.put("deviceId", deviceId);
                deviceInfo.put("deviceManufacturer", manufacturer);
                deviceInfo.put("deviceModel", model);
                deviceInfo.put("deviceOperatingSystem", osVersion);
                deviceInfo.put("deviceBuildNumber", buildNumber);
                deviceInfo.put("deploymentKey", deploymentKey);
                deviceInfo.put("sdkVersion", sdkVersion);
                deviceInfo.put("dbVersion", dbVersion);
                // In org.json, put with a null value removes the key, so a null value such as
                // gpsVersion, which initLogFiles does not check, leaves that key out; put errors
                // are only logged, and the object is written as it stands.
                deviceInfo.put("gpsVersion", gpsVersion);
                deviceInfo.put("platform", "Android");
            } catch (Exception e) {
                AppLogger.log(LogLevel.WARNING.code, "TUDeviceInformation", "Error during converting JSON to Strings:" + e.getMessage(), e);
            }

            writer.write(deviceInfo.toString());
            written = true;
        } catch (Exception e) {
        } finally {
            // Closing the buffered writer first flushes its text before the lower streams close.
            CommonUtils.closeQuietly(writer);
            CommonUtils.closeQuietly(streamWriter);
            CommonUtils.closeQuietly(stream);
        }

        return written;
    }

    /**
     * Matches names holding both tlog_ and .zip, a narrower test than findZipFile, which takes any
     * name ending in .zip; a missing or unlistable directory counts as having none.
     */
    public boolean hasZipFiles() {
        File[] files;
        if ((files = this.config.logDirectory.listFiles()) == null) {
            return false;
        } else {
            for (File file : files) {
                if (file.getName().contains("tlog_") && file.getName().contains(".zip")) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Turns the log file into a zip: the JSON payload is saved as a copy, the raw log and
     * device-info files are deleted, and the copy goes either into the existing zip, renamed to
     * the new name, or into a fresh zip of the whole directory; returns the zip, or null when
     * there is no payload, no zip results or anything throws.
     */
    public File packageLogs() {
        try {
            // E.g. log path P and time 1234 give the copy P_1234 and the zip P_1234.zip.
            String basePath = this.config.logFile.getAbsolutePath() + '_' + System.currentTimeMillis();
            JSONObject payload = this.buildLogPayload();
            // With no payload, meaning unreadable device info or an empty or malformed log, the
            // method returns before any file is deleted.
            if (payload == null) {
                return null;
            }

            File logCopy = null;
            boolean writeCopy = true;
            // Once the size limit was hit, only write a copy if there are messages to keep
            if (this.overSizeLimit) {
                boolean hasMessages = false;
                if (payload.has("messages")) {
                    try {
                        hasMessages = ((JSONArray) payload.get("messages")).length() > 0;
                    } catch (Exception e) {
                        hasMessages = false;
                    }
                }
                writeCopy = hasMessages;
            }

            if (writeCopy) {
                BufferedWriter writer = null;

                try {
                    logCopy = new File(basePath);
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logCopy), "UTF-8"));
                    writer.write(payload.toString());
                } catch (Exception e) {
                    // A failed write removes the partial copy.
                    if (logCopy != null && logCopy.isFile()) {
                        logCopy.delete();
                    }
                } finally {
                    CommonUtils.closeQuietly(writer);
                }
            }

            // Deleting these before zipping keeps the raw log and device-info file out of the
            // archive; the JSON copy already holds both as its device and messages parts.
            this.config.logFile.delete();
            this.config.deviceInfoFile.delete();
            String zipPath = basePath + ".zip";
            File zipFile = new File(zipPath);
            File existingZip = this.findZipFile();
            if (existingZip != null) {
                // The existing zip keeps its contents, gains the copy and takes the new
                // timestamped name, so unsent batches collect in one archive.
                CommonUtils.addToZip(existingZip, logCopy, 0L);
                existingZip.renameTo(zipFile);
            } else {
                // Zips the log directory, which now holds the JSON copy and any other files left
                // in it.
                CommonUtils.zipDirectory(this.config.logDirectory, zipFile);
            }

            // The copy is removed once it is inside the zip.
            if (logCopy != null && logCopy.exists()) {
                logCopy.delete();
            }

            if (!zipFile.exists()) {
                return null;
            }

            return zipFile;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Returns a file ending in .zip from the log directory, or null when there is none or the
     * directory cannot be listed; with two or more it takes the first in listFiles order, and
     * File.listFiles guarantees no order.
     */
    public final File findZipFile() {
        File logDirectory = this.config.logDirectory;
        int bufferSize = IoSettings.bufferSize;
        List<File> zipFiles = new ArrayList<>();

        if (logDirectory.isDirectory()) {
            File[] files;
            if ((files = logDirectory.listFiles()) != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".zip")) {
                        zipFiles.add(file);
                    }
                }
            }
        }

        if (zipFiles.size() >= 2) {
            int error = LogLevel.ERROR.code;
            return zipFiles.get(0);
        }

        if (zipFiles.size() == 1) {
            return zipFiles.get(0);
        }

        return null;
    }

    public final JSONObject buildLogPayload() throws JSONException {
        JSONObject deviceInfo;
        if ((deviceInfo = this.readDeviceInfo()) == null) {
            return null;
        }

        JSONArray messages = new JSONArray();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.config.logFile), "UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    // split drops trailing empty strings, so an empty appState leaves eight
                    // fields; a short line or a non-numeric number throws, and one bad line makes
                    // the whole method return null.
                    String[] fields = line.split("\\|");
                    HashMap<String, Object> entry = new HashMap<>();
                    entry.put("timestamp", Long.parseLong(fields[0]));
                    entry.put("code", Integer.parseInt(fields[1]));
                    entry.put("message", fields[2]);
                    entry.put("stackTrace", fields[3]);
                    entry.put("className", fields[4]);
                    entry.put("appState", fields[8]);
                    HashMap<String, Object> location = new HashMap<>();
                    location.put("latitude", Double.parseDouble(fields[5]));
                    location.put("longitude", Double.parseDouble(fields[6]));
                    location.put("altitude", Double.parseDouble(fields[7]));
                    entry.put("location", new JSONObject(location));
                    messages.put(new JSONObject(entry));
                }
            }

            if (messages.length() == 0) {
                messages = null;
            }
        } catch (Exception e) {
            int error = LogLevel.ERROR.code;
            e.getMessage();
            messages = null;
        } finally {
            CommonUtils.closeQuietly(reader);
        }

        if (messages == null) {
            return null;
        }

        JSONObject payload = new JSONObject();
        payload.put("device", deviceInfo);
        payload.put("messages", messages);
        return payload;
    }

    /**
     * Joins the file's lines without separators and parses them as one JSON object; a missing file
     * or invalid JSON gives null, which callers treat as no device info.
     */
    public JSONObject readDeviceInfo() {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.config.deviceInfoFile), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            return new JSONObject(builder.toString());
        } catch (Exception e) {
            return null;
        } finally {
            CommonUtils.closeQuietly(reader);
        }
    }

    /**
     * Allows a send while failureCount is below 3 and no block is in force; otherwise it blocks
     * and starts a new one-hour Timer running ResetTask, so the hour counts from the latest
     * refusal. E.g. with failureCount 3 it returns false, and sends are allowed again an hour
     * after the last refused call.
     */
    public boolean canSend() {
        if (this.failureCount < 3 && this.retryAllowed) {
            this.retryAllowed = true;
        } else {
            this.retryAllowed = false;
            if (this.retryTimer != null) {
                this.retryTimer.cancel();
                this.retryTimer.purge();
            }

            // Allow sending again after one hour
            this.retryTimer = new Timer();
            this.retryTimer.schedule(new ResetTask(), 3600000L);
        }

        return this.retryAllowed;
    }

    /**
     * Lifts canSend's block by restoring retryAllowed and zeroing failureCount; cancel stops the
     * task from running again.
     */
    public class ResetTask extends TimerTask {
        @Override
        public void run() {
            LogFileHandler.this.retryAllowed = true;
            LogFileHandler.this.failureCount = 0;
            this.cancel();
        }
    }

    /**
     * Upload job queued by onStop, where forceExport selects uploadFile's zip-only mode; unlike
     * onFlush it leaves the pending-export preference alone and adjusts only failureCount.
     */
    public class RetryTask implements Runnable {
        public boolean forceExport;

        public RetryTask(boolean forceExport) {
            this.forceExport = forceExport;
        }

        @Override
        public void run() {
            try {
                LogFileHandler.this.sending = true;
                boolean exportSuccessful = uploadFile(forceExport);
                // Recreates the files that packageLogs or applyConfig deleted before sending is
                // cleared.
                initLogFiles();
                LogFileHandler.this.sending = false;
                if (exportSuccessful) {
                    int info = LogLevel.INFO.code;
                    failureCount = 0;
                } else {
                    int error = LogLevel.ERROR.code;
                    ++failureCount;
                }
            } catch (Exception e) {
                AbstractLogger active = activeHandler;
            }

        }
    }

    /**
     * Appends a drained batch to the log file on the executor, one line per entry ending in \n;
     * while overSizeLimit is set the batch is discarded yet still counts as written, so the
     * follow-up steps run. After a full write, markExportPending calls setHasErrorInLogs(true) and
     * retryOnFail calls onStart to try an upload.
     */
    public class LogWriteTask implements Runnable {
        public boolean retryOnFail;
        public boolean markExportPending;
        public List<String> lines;

        public LogWriteTask(List<String> entries, boolean retryOnFail, boolean markExportPending) {
            this.retryOnFail = retryOnFail;
            this.markExportPending = markExportPending;
            this.lines = entries;
        }

        @Override
        public void run() {
            FileOutputStream stream = null;
            OutputStreamWriter writer = null;
            try {
                boolean written = false;
                stream = new FileOutputStream(LogFileHandler.this.config.logFile, true);
                writer = new OutputStreamWriter(stream, "UTF-8");
                BufferedWriter bufferedWriter = new BufferedWriter(writer);

                try {
                    int index = 0;
                    if (LogFileHandler.this.overSizeLimit) {
                        written = true;
                    } else {
                        while (true) {
                            if (index >= this.lines.size()) {
                                written = true;
                                break;
                            }
                            bufferedWriter.write(this.lines.get(index) + '\n');
                            // Counts characters plus one for the newline; in UTF-8, text outside
                            // ASCII takes more bytes than this adds.
                            LogFileHandler.this.logSize += (long) (this.lines.get(index).length() + 1);
                            ++index;
                        }
                    }
                } catch (Exception e) {
                    AbstractLogger active = LogFileHandler.activeHandler;
                    // A failed write skips both follow-up steps.
                    written = false;
                } finally {
                    try {
                        // Closing the buffered writer flushes the batch to the file before the
                        // follow-up steps run.
                        bufferedWriter.close();
                    } catch (Exception ignored) {
                    }
                }

                if (written) {
                    if (this.markExportPending) {
                        LogFileHandler.this.setHasErrorInLogs(true);
                    }

                    if (this.retryOnFail) {
                        LogFileHandler.this.onStart();
                    }
                }
            } catch (Exception e) {
                AbstractLogger active = LogFileHandler.activeHandler;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Static, so it reaches the handler only through activeHandler as set in onStart; it does
     * nothing while no handler has been set.
     */
    public static class FlushTask implements Runnable {
        @Override
        public void run() {
            AbstractLogger active = LogFileHandler.activeHandler;
            if (active != null) {
                active.onFlush();
            }

        }
    }
}

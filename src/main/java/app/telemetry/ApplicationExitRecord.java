/*
 * Captures one Android ApplicationExitInfo as plain public fields and turns it into a JSON string.
 * The constructor copies each value once and reads the whole trace stream into a string.
 * getReasonName and toString later turn the stored reason and importance codes into readable
 * names. Fields left unset keep -16384, while -32768 marks a trace that could not be read.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.app.ApplicationExitInfo;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationExitRecord {
    /**
     * Each field starts at -16384 and keeps that value when the constructor skips it, e.g. a null
     * description or a pss of zero or less.
     */
    public String description = "-16384";
    public int importance = -16384;
    public int packageUid = -16384;
    public String processName = "-16384";
    public long pss = -16384;
    public int reason = -16384;
    public long timestamp = -16384;
    public String trace = "-16384";

    /**
     * Copies the exit info's values; processName is assigned even when null, unlike description. A
     * trace stream is read line by line, and readLine drops line terminators, so the lines are
     * joined with no separator: a two-line trace "a" and "b" is stored as "ab".
     */
    @SuppressLint("WrongConstant")
    public ApplicationExitRecord(ApplicationExitInfo aei) {
        if (aei.getDescription() != null) {
            this.description = aei.getDescription();
        }
        this.importance = aei.getImportance();
        this.packageUid = aei.getPackageUid();
        this.processName = aei.getProcessName();
        if (aei.getPss() > 0) {
            this.pss = aei.getPss();
        }
        this.reason = aei.getReason();
        this.timestamp = aei.getTimestamp();
        try {
            InputStream stream = aei.getTraceInputStream();
            if (stream != null) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder builder = new StringBuilder();
                    String line = reader.readLine();
                    while (line != null) {
                        builder.append(line);
                        line = reader.readLine();
                    }
                    this.trace = builder.toString();
                } catch (Throwable t) {
                    try {
                        stream.close();
                    } catch (Throwable closeError) {
                        t.addSuppressed(closeError);
                    }
                    throw t;
                }
            }
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            this.trace = "-32768";
            AppLogger.log(LogLevel.WARNING.code, "TUApplicationExitInfo", "IOException reading trace stream: " + e.getMessage(), e);
        }
    }

    /**
     * Maps reason codes 0 to 13 to their names; any other value, including the unset -16384, comes
     * back as its decimal string.
     */
    public String getReasonName() {
        switch (this.reason) {
            case 0:
                return "REASON_UNKNOWN";
            case 1:
                return "REASON_EXIT_SELF";
            case 2:
                return "REASON_SIGNALED";
            case 3:
                return "REASON_LOW_MEMORY";
            case 4:
                return "REASON_CRASH";
            case 5:
                return "REASON_CRASH_NATIVE";
            case 6:
                return "REASON_ANR";
            case 7:
                return "REASON_INITIALIZATION_FAILURE";
            case 8:
                return "REASON_PERMISSION_CHANGE";
            case 9:
                return "REASON_EXCESSIVE_RESOURCE_USAGE";
            case 10:
                return "REASON_USER_REQUESTED";
            case 11:
                return "REASON_USER_STOPPED";
            case 12:
                return "REASON_DEPENDENCY_DIED";
            case 13:
                return "REASON_OTHER";
            default:
                return String.valueOf(this.reason);
        }
    }

    @Override
    public String toString() {
        JSONObject aei = new JSONObject();
        try {
            aei.put("description", this.description);
            int i = this.importance;
            // Nested conditions map the listed importance codes to names, e.g. 300 gives
            // IMPORTANCE_SERVICE and 1000 gives IMPORTANCE_GONE; a code not listed, such as 250,
            // is written as "250".
            String importanceName = i != 100 ? i != 125 ? i != 130 ? i != 150 ? i != 200 ? i != 230 ? i != 300 ? i != 325 ? i != 350 ? i != 400 ? i != 500 ? i != 1000 ? String.valueOf(i) : "IMPORTANCE_GONE" : "IMPORTANCE_EMPTY" : "IMPORTANCE_CACHED" : "IMPORTANCE_CANT_SAVE_STATE" : "IMPORTANCE_TOP_SLEEPING" : "IMPORTANCE_SERVICE" : "IMPORTANCE_PERCEPTIBLE" : "IMPORTANCE_VISIBLE" : "IMPORTANCE_TOP_SLEEPING" : "IMPORTANCE_PERCEPTIBLE" : "IMPORTANCE_FOREGROUND_SERVICE" : "IMPORTANCE_FOREGROUND";
            aei.put("importance", importanceName);
            aei.put("packageUid", this.packageUid);
            aei.put("processName", this.processName);
            aei.put("pss", this.pss);
            aei.put("reason", getReasonName());
            aei.put("timestamp", this.timestamp);
            aei.put("trace", this.trace);
        } catch (JSONException e) {
            AppLogger.log(LogLevel.WARNING.code, "TUApplicationExitInfo", "Failed to serialize: " + e.getMessage(), e);
        }
        return aei.toString();
    }
}

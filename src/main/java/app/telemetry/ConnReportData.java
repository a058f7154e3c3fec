/*
 * Holds one connection-test record in which most numeric fields start at -32768, most list-like
 * string fields at "[]", and the status at the error code. The constructor builds payload from the
 * TestConfig as a bracketed, comma-separated list. It uses a 4-slot form when isAnyType() holds
 * and a 13-slot form otherwise, replacing url, tag or name with a sentinel when it is null or
 * contains brackets or commas.
 */
package app.telemetry;

import java.util.Locale;

import com.tutelatechnologies.sdk.framework.ReportStatus;
import com.tutelatechnologies.sdk.framework.Constants;

public final class ConnReportData {
    public int signalLevel = -32768;
    public int cellType = -32768;
    public long firstSeenMs = -32768;
    public long lastSeenMs = -32768;
    public int lacValue = -32768;
    public double signalDbm = -32768;
    public int bandwidth = -32768;
    public String operatorCode;
    public long startMs;
    public long endMs;
    public String cellsJson;
    public String wifisJson;
    public String locationJson;
    public int status;
    public long sentMs;
    public long retryMs;
    public long expiryMs;
    public String tagsJson;
    public String extrasJson;

    public long scanTimeMs = -32768;
    public String payload;
    public int frequency = -32768;
    public int channel = -32768;
    public int rssiMin = -32768;
    public int rssiMax = -32768;
    public int neighbourCount = -32768;
    public int primaryCount = -32768;
    public long recordTimeMs = -32768;
    public int networkType = -32768;
    public int dataState = -32768;
    public int voiceState = -32768;
    public int serviceState = -32768;
    public int roamingState = -32768;
    public String operatorName;
    public double accuracy;

    public boolean isWifi = false;

    public ConnReportData(final TestConfig testConfig) {
        this.operatorName = "[]";
        this.operatorCode = "[]";
        this.accuracy = -32768;
        this.cellsJson = "[]";
        this.wifisJson = Constants.padValue(2, "-16384");
        this.locationJson = "[]";
        this.payload = null;
        this.status = ReportStatus.ERROR.getCode();
        this.startMs = -32768;
        this.endMs = -32768;
        this.sentMs = -32768;
        this.retryMs = -32768;
        this.expiryMs = -32768;
        this.tagsJson = "[]";
        this.extrasJson = "[]";

        // isWifi mirrors isAnyType(), the same test that picks the payload shape below.
        this.isWifi = testConfig.isAnyType();

        // Values containing brackets or commas would break the bracketed list format.
        final String url = testConfig.url != null && !testConfig.url.matches(".*[\\[,\\]].*") ? testConfig.url : "-32768";
        // A null tag becomes "-16384" while a tag with a bracket or comma becomes "-32768", so the
        // two cases stay distinct. For url and name, null and an invalid value both become
        // "-32768".
        final String tag = testConfig.tag == null ? "-16384"
                : !testConfig.tag.matches(".*[\\[,\\]].*") ? testConfig.tag : "-32768";

        if (testConfig.isAnyType()) {
            this.payload = String.format(
                    Locale.ENGLISH,
                    "[%d,%s,%d,%s]",
                    -32768,
                    url,
                    testConfig.testType,
                    tag);
        } else {
            // name is checked only in this branch because the short form has no slot for it.
            final String name = testConfig.name != null && !testConfig.name.matches(".*[\\[,\\]].*") ? testConfig.name : "-32768";

            // The thirteen slots are eight fixed -32768 values, then url, testType, another
            // -32768, name and tag.
            this.payload = String.format(
                    Locale.ENGLISH,
                    "[%d,%d,%d,%d,%d,%d,%d,%d,%s,%d,%d,%s,%s]",
                    -32768,
                    -32768,
                    -32768,
                    -32768,
                    -32768,
                    -32768,
                    -32768,
                    -32768,
                    url,
                    testConfig.testType,
                    -32768,
                    name,
                    tag);
        }
    }
}

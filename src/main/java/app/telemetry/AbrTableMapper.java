/*
 * Converts one ConnReportData record into a ContentValues row for the VTableABR table. It copies
 * 28 fields into columns TVA0 through TVA27 in a fixed order.
 */
package app.telemetry;

import android.content.ContentValues;

public final class AbrTableMapper {

    /**
     * tableName and tableAlias carry the same value.
     */
    public static final String tableName = "VTableABR";

    public static final String tableAlias = "VTableABR";

    /**
     * Builds a fresh ContentValues on each call and puts all 28 keys, so a field that is null is
     * stored under its key as null rather than left out. A null data argument throws
     * NullPointerException at the first put.
     */
    public static ContentValues toContentValues(ConnReportData data) {
        ContentValues columns = new ContentValues();

        columns.put("TVA0", data.signalLevel);
        columns.put("TVA1", data.cellType);
        columns.put("TVA2", data.firstSeenMs);
        columns.put("TVA3", data.lastSeenMs);
        columns.put("TVA4", data.payload);
        columns.put("TVA5", data.lacValue);
        columns.put("TVA6", data.signalDbm);
        columns.put("TVA7", data.scanTimeMs);
        columns.put("TVA8", data.rssiMin);
        columns.put("TVA9", data.rssiMax);
        columns.put("TVA10", data.primaryCount);
        columns.put("TVA11", data.recordTimeMs);
        columns.put("TVA12", data.networkType);
        columns.put("TVA13", data.operatorCode);
        columns.put("TVA14", data.tagsJson);
        columns.put("TVA15", data.locationJson);
        columns.put("TVA16", data.dataState);
        columns.put("TVA17", data.voiceState);
        columns.put("TVA18", data.serviceState);
        columns.put("TVA19", data.operatorName);
        columns.put("TVA20", data.roamingState);
        columns.put("TVA21", data.status);
        columns.put("TVA22", data.sentMs);
        columns.put("TVA23", data.startMs);
        columns.put("TVA24", data.endMs);
        columns.put("TVA25", data.retryMs);
        columns.put("TVA26", data.expiryMs);
        columns.put("TVA27", data.extrasJson);

        return columns;
    }
}

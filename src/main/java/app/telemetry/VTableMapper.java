/*
 * Converts one ConnReportData record into a ContentValues row for the VTable table, using the
 * QoSID and TV column names.
 */
package app.telemetry;

import android.content.ContentValues;

public class VTableMapper {

    /**
     * tableName and tableAlias carry the same value.
     */
    public static final String tableName = "VTable";

    public static final String tableAlias = "VTable";

    /**
     * Returns a new ContentValues with 26 entries. Every column from QoSIDStart to TV23 gets a
     * value from data on each call, so the column names must match the table schema exactly.
     */
    public static ContentValues toContentValues(ConnReportData data) {
        ContentValues columns = new ContentValues();

        // The keys follow the schema, not the field names: signalLevel goes to QoSIDStart and
        // cellType to QoSIDEnd, so renaming a column means editing the key string here.
        columns.put("QoSIDStart", data.signalLevel);
        columns.put("QoSIDEnd", data.cellType);
        // Several fields also feed AbrTableMapper under different keys; for example, lacValue is
        // TV0 here and TVA5 there. The two mappings must therefore be kept in step separately.
        columns.put("TV0", data.lacValue);
        columns.put("TV1", data.bandwidth);
        columns.put("TV2", data.frequency);
        columns.put("TV3", data.channel);
        columns.put("TV4", data.scanTimeMs);
        columns.put("TV5", data.rssiMin);
        columns.put("TV6", data.rssiMax);
        columns.put("TV7", data.neighbourCount);
        columns.put("TV8", data.primaryCount);
        columns.put("TV9", data.recordTimeMs);
        columns.put("TV10", data.networkType);
        columns.put("TV11", data.operatorCode);
        columns.put("TV12", data.accuracy);
        columns.put("TV13", data.cellsJson);
        columns.put("TV14", data.wifisJson);
        columns.put("TV15", data.payload);
        columns.put("TV16", data.status);
        columns.put("TV17", data.startMs);
        columns.put("TV18", data.endMs);
        columns.put("TV19", data.sentMs);
        columns.put("TV20", data.retryMs);
        columns.put("TV21", data.expiryMs);
        columns.put("TV22", data.firstSeenMs);
        columns.put("TV23", data.lastSeenMs);

        return columns;
    }
}

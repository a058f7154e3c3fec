/*
 * Handles one connection snapshot: it decides whether the snapshot may be stored, assigns it a
 * connection id, then copies the result into RuntimeState and fires the matching EventManager
 * event. run skips the snapshot while an export or archive is running or when DataGuard blocks the
 * data, validates new connections, and then calls recordConnectionResult. That method updates the
 * shared RuntimeState fields and byte counters before it hands event firing to EventDispatcher.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Bundle;


import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.ConnectionBundle;
import com.tutelatechnologies.sdk.framework.ConnectionValidator;
import com.tutelatechnologies.sdk.framework.DataGuard;
import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.EventManager;
import com.tutelatechnologies.sdk.framework.EventType;
import com.tutelatechnologies.sdk.framework.ResultState;

import java.util.Locale;

public class ConnectionInsertTask implements Runnable {
    public final QosSnapshot connection;

    public ConnectionInsertTask(QosSnapshot connection) {
        this.connection = connection;
    }

    /**
     * Only a successful insert copies snapshot fields into RuntimeState; a failure just logs. In
     * both cases one event runnable is dispatched, chosen by the snapshot flags and connId.
     */
    public final void recordConnectionResult(QosSnapshot connection, final boolean insertedOk, final int connId) {
        String logMessage;
        if (insertedOk) {
            int networkType = connection.status.getNetworkType();
            BroadcastReceiver bc = RuntimeState.receiver;
            RuntimeState.connectionType = CellInfoData.fromCode(networkType);
            RuntimeState.deviceId = connection.detail;
            // The session id joins source and reason with a pipe, e.g. source "a" and reason "b"
            // give "a|b".
            RuntimeState.sessionId = String.format(Locale.ENGLISH, "%s|%s", connection.source, connection.reason);
            RuntimeState.status = DataNetworkType.fromCode(connection.networkType);
            RuntimeState.phase = ResultState.fromCode(connection.transferResult);
            RuntimeState.startTime = connection.bytesTotal;
            RuntimeState.minValue = connection.activeDays;
            CellInfoData connectionType = RuntimeState.connectionType;
            // Byte counters are taken from the interface that matches the connection type
            try {
                if (CommonUtils.isWifi(connectionType)) {
                    RuntimeState.setStartTime(TrafficStats.getTotalRxBytes());
                    RuntimeState.endedAt = TrafficStats.getTotalTxBytes();
                } else if (CommonUtils.isMobile(connectionType)) {
                    RuntimeState.setStartTime(TrafficStats.getMobileRxBytes());
                    RuntimeState.endedAt = TrafficStats.getMobileTxBytes();
                } else {
                    RuntimeState.setStartTime(-32768L);
                    RuntimeState.endedAt = -32768L;
                }
            } catch (Exception e) {
                RuntimeState.setStartTime(-32768L);
                RuntimeState.endedAt = -32768L;
            }
            logMessage = "*** DB INSERT DONE: CONNECTION: SUCCESS ***";
        } else {
            logMessage = "*** DB INSERT DONE: CONNECTION: FAIL ***";
        }
        ErrorLogger.logInfoMessage("TNAT_DB_ConnInsert", logMessage);
        EventDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                QosSnapshot conn = connection;
                // A snapshot with a previous connection fires OnServiceStart, or OnStart while
                // paused. Connection id 1 fires OnArchive when stale (scheduled for now, then
                // flushed) or OnExport when final, and fires nothing otherwise. Any other id fires
                // ConnectionChange.
                if (conn.hasPrevious) {
                    EventManager.fire(!RuntimeState.paused ? EventType.OnServiceStart : EventType.OnStart, conn.timeStamp);
                } else if (connId == 1) {
                    if (conn.isStale) {
                        EventManager.schedule(System.currentTimeMillis(), true, EventType.OnArchive, connId, null);
                        EventManager.flush();
                    } else if (conn.isFinal) {
                        EventManager.fire(EventType.OnExport, conn.timeStamp);
                    }
                } else {
                    EventManager.fire(EventType.ConnectionChange, conn.timeStamp);
                }
            }
        });
    }

    @Override
    public void run() {
        try {
            SQLiteDatabase db = RuntimeState.getDatabase();
            if (db == null) {
                ErrorLogger.logInfoMessage("TNAT_DB_ConnInsert", "DB instance null. DB insert aborted.");
                return;
            }
            boolean isMidExport = RuntimeState.running;
            boolean isMidArchive = RuntimeState.archiving;
            // While an export or archive is running, the snapshot is dropped rather than kept for
            // later, and stopped is still reset to false.
            if (isMidExport || isMidArchive) {
                String msg = "Mid export, not inserting CONNECTION record because of: midExport= " + isMidExport + " midArchive= " + isMidArchive;
                RuntimeState.stopped = false;
                ErrorLogger.logInfoMessage("TNAT_DB_ConnInsert", msg);
                EventManager.finish();
            } else if (DataGuard.isBlocked(RuntimeState.context, "TNData")) {
                DatabaseHelper.setLastConnectionTime(this.connection.getTimeStamp());
                RuntimeState.stopped = false;
                EventManager.finish();
            } else {
                ErrorLogger.logInfoMessage("TNAT_DB_ConnInsert", "*** DB INSERT - CONN data ***");
                // A new connection must pass ConnectionValidator before its time is recorded. A
                // snapshot with a previous connection skips validation and calls
                // EventManager.begin() ahead of the shared finish() below.
                if (!this.connection.hasPrevious) {
                    if (!ConnectionValidator.isValid(this.connection)) {
                        EventManager.finish();
                        return;
                    }
                    DatabaseHelper.setLastConnectionTime(this.connection.getTimeStamp());
                } else {
                    EventManager.begin();
                }
                Bundle bundle = ConnectionBundle.build(this.connection);
                int connId = bundle.getInt("CONN_ID");
                // Without an id in the bundle, the next row id of the Connection table is used
                if (connId == -1) {
                    String tableName = TableNames.connections;
                    connId = DataGuard.nextRowId(db, "Connection");
                    // A next row id of 0 is raised to 1, the id that recordConnectionResult treats
                    // as the archive or export case.
                    if (connId == 0) {
                        connId = 1;
                    }
                }
                RuntimeState.state = connId;
                // A new connection with id n schedules ConnectionEnd for id n - 1 at this
                // snapshot's timestamp, e.g. id 5 schedules it for id 4; id 1 has no earlier id.
                if (!this.connection.hasPrevious && connId != 1) {
                    EventManager.schedule(this.connection.timeStamp, true, EventType.ConnectionEnd, connId - 1, null);
                }
                EventManager.finish();
                RuntimeState.stopped = false;
                // A bundle without a Success flag counts as a failed insert.
                boolean insertedOk = bundle.getBoolean("Success", false);
                recordConnectionResult(this.connection, insertedOk, connId);
            }
        } catch (Exception e) {
            ErrorLogger.logWarningWithCause("TNAT_DB_ConnInsert", "Error during DB Insert.", e);
        }
    }
}

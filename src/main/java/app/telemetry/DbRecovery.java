/*
 * Recovers the SDK's SQLite store after a classified error. repairDatabase records a failure
 * preference, clears cached state with resetDbState and reopens. It then applies a per-type
 * strategy: recheck writability, wait out a lock, repair or rebuild tables, or wipe files with
 * cleanupDatabase and reopen. Success needs a final status and integrity check, which also clears
 * the preference; a failure with cell telemetry on posts an SdkResetTask.
 */
package app.telemetry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import com.tutelatechnologies.sdk.framework.DbConnections;
import com.tutelatechnologies.sdk.framework.DbErrorType;
import com.tutelatechnologies.sdk.framework.DbStatus;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.TempFiles;

import java.io.File;

public class DbRecovery {

    /**
     * Deletes the "TNData" database if present, then temp files via TempFiles.deleteTempFiles. It
     * passes the TEMPZIP.zip path in the files directory only when disconnectFile is true.
     * Failures are logged, never thrown.
     */
    public static void cleanupDatabase(Context context, boolean disconnectFile) {

        resetDbState();
        int tempState = TempFiles.state;

        try {
            // exists() keeps a missing database from logging a warning; only a failed delete of an
            // existing one does.
            if(context.getDatabasePath("TNData").exists() && !context.deleteDatabase("TNData")) {
                AppLogger.log(LogLevel.WARNING.code, "TUUtilityFunctions", "SDK init fail: DB was not deleted.", null);
            }
        } catch (Exception error) {
            AppLogger.log(LogLevel.WARNING.code, "TUUtilityFunctions", "SDK init fail: Exception.", error);
        }

        String fileWrapper = null;
        if (disconnectFile) {
            File file = new File(context.getFilesDir() + "/TEMPZIP.zip");
            fileWrapper = file.getAbsolutePath();
        }

        boolean tempsDeleted = TempFiles.deleteTempFiles(context, fileWrapper);
        if (!tempsDeleted) {
            ErrorLogger.logWarningMessage("TNAT_DB_ErrorHandler", "Temps not deleted.");
        }
    }


    /**
     * Returns true when the database reopened and passed the final check, or for NOT_DB_ERROR when
     * nothing threw. Every path ends by setting RuntimeState.enabled to false.
     */
    public static boolean repairDatabase(Context context, DbErrorType type) {
        boolean fixSuccess = true;

        try {

            fixSuccess = true;
            // Set first so it stays set if a later step throws before any branch clears it.
            PrefStore.setBooleanPref(context, "tut:DB_FAILURE_PREFERENCE", true);
            resetDbState();
            boolean fastAttempt = DatabaseHelper.open(false);

            switch (type) {
                case DB_READ_ONLY:
                    ErrorLogger.logDebugMessage("TNAT_DB_ErrorHandler", "DB Disk is READ ONLY");
                    if (fastAttempt && !RuntimeState.getDatabase().isReadOnly()) {
                        PrefStore.setBooleanPref(context, "tut:DB_FAILURE_PREFERENCE", false);
                    } else {
                        fixSuccess = false;
                    }
                    break;
                case DB_LOCKED:
                    ErrorLogger.logDebugMessage("TNAT_DB_ErrorHandler", "DB_LOCKED");

                    if (fastAttempt) {
                        SQLiteDatabase database = RuntimeState.getDatabase();
                        PrefStore.setBooleanPref(context, "tut:DB_FAILURE_PREFERENCE", false);
                        // Waits a fixed 3000 ms in 125 ms sleeps, about 24 of them, whatever the
                        // lock does; an interrupt is logged and the wait continues.
                        long start = System.currentTimeMillis();
                        while (System.currentTimeMillis() - start < 3000) {
                            try {
                                Thread.sleep(125);
                            } catch (InterruptedException invokeError) {
                                ErrorLogger.logDebugMessage("TNAT_DB_ErrorHandler", "Thread Exception:" + invokeError.getMessage());
                            }
                        }

                        // A lock still held after the wait resets state again and fails the
                        // repair.
                        if (database.isDbLockedByCurrentThread()) {
                            ErrorLogger.logDebugMessage("TNAT_DB_ErrorHandler", "DB is still locked");
                            resetDbState();
                            fixSuccess = false;
                        }
                    } else {
                        fixSuccess = false;
                    }
                    break;
                case DB_SQL_EXCEPTION:
                    ErrorLogger.logDebugMessage("TNAT_DB_ErrorHandler", "DB_SQL_EXCEPTION:" + type.name());
                    if (!fastAttempt) {
                        resetDbState();
                        fastAttempt = DatabaseHelper.open(false);
                    }

                    // Fails only when repairSchema and then rebuildTables both return false; if
                    // the reopen failed, fixSuccess stays true here and the final check decides.
                    if (fastAttempt && !DatabaseHelper.repairSchema(RuntimeState.getDatabase()) && !DatabaseHelper.rebuildTables()) {
                        fixSuccess = false;
                    }
                    break;
                case DB_CANTOPEN:
                case DB_SQL_CONSTRAINT_EXCEPTION:
                case DB_DISK_MALFORMED:
                case DB_DISK_IO_ERROR:
                    // These errors are not repaired in place. The database and temp files, but not
                    // the pending TEMPZIP.zip archive, are deleted, then fastAttempt is evaluated again.
                    ErrorLogger.logDebugMessage("TNAT_DB_ErrorHandler", "DB error:" + type.name());
                    cleanupDatabase(context, true);
                    fastAttempt = DatabaseHelper.open(false);
                    break;
                case DB_DISK_FULL:
                    ErrorLogger.logDebugMessage("TNAT_DB_ErrorHandler", "DB_DISK_FULL");
                    // A failed reopen or rebuild falls back to cleanupDatabase without the
                    // TEMPZIP.zip path, then reopens.
                    if (!fastAttempt || !DatabaseHelper.rebuildTables()) {
                        cleanupDatabase(context, false);
                        fastAttempt = DatabaseHelper.open(false);
                    }
                    break;
                case NOT_DB_ERROR:
                default:
                    break;
            }

            // Unless the error was not a database error, the repair only counts once the database checks out
            if (fixSuccess && type != DbErrorType.NOT_DB_ERROR) {
                fixSuccess = false;
                if (fastAttempt) {
                    SQLiteDatabase database = RuntimeState.getDatabase();
                    // Needs a non-null database, a non-negative DbStatus.check result and SQLite's
                    // integrity check; a successful reopen alone leaves fixSuccess false.
                    if (database != null && DbStatus.check(database) >= 0 && database.isDatabaseIntegrityOk()) {
                        PrefStore.setBooleanPref(context, "tut:DB_FAILURE_PREFERENCE", false);
                        fixSuccess = true;
                    }
                }
            }
        } catch (Exception invokeError) {
            fixSuccess = false;
            ErrorLogger.logErrorWithTrace("TNAT_DB_ErrorHandler", "Error during auto repair of DB.", "");
        }

        ErrorLogger.logInfoMessage("TNAT_DB_ErrorHandler", "DB recovery done: " + fixSuccess);
        // A failed recovery with cell telemetry on queues a task that stops the framework.
        if (TelemetryFlags.cellEnabled && !fixSuccess) {
            EventDispatcher.post(new SdkResetTask());
        }

        RuntimeState.enabled = false;
        return fixSuccess;
    }


    /**
     * Drops RuntimeState's session info and database, resets DbConnections, then sleeps 500 ms, so
     * every call in a repair path adds half a second.
     */
    public static void resetDbState() {
        RuntimeState.sessionInfo = null;
        RuntimeState.database = null;
        DbConnections.reset();

        try {
            Thread.sleep(500);
        } catch (InterruptedException invokeError) {
            ErrorLogger.logDebugMessage("TNAT_DB_ErrorHandler", "Thread Exception:" + invokeError.getMessage());
        }

    }
}

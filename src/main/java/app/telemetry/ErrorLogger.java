/*
 * Static gate in front of the SDK logger: nothing is logged until RuntimeState.initialized is set.
 * Counted errors are tallied in preferences over a 24-hour period and tagged with the running
 * count. Once the count reaches the remote tutMaxDailyErrors limit, default 3, the kill switch is
 * persisted and the framework is shut down. A dead-object error takes the counting path once per
 * process, and later ones are only logged. All state is static and shared by every caller.
 */
package app.telemetry;

import android.os.DeadObjectException;

import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.DbErrorType;
import com.tutelatechnologies.sdk.framework.FrameworkController;
import com.tutelatechnologies.sdk.framework.LogLevel;

public class ErrorLogger {

    /**
     * When true, the next counted error stops the framework at once without touching the count.
     */
    public static boolean fallbackMode = false;
    /**
     * In-memory flag; while it is on, checkKillSwitch returns true without counting until
     * resetErrorPeriod starts a new period.
     */
    public static boolean killSwitchOn = false;
    // Logger to use if it has been initialized, otherwise initialize and check
    // defaults
    public static AbstractLogger logger = null;
    /**
     * Set by the first dead-object error and not cleared here, so only that one is counted.
     */
    public static boolean deadErrorReported = false;

    public static boolean logError(final int level,
            final String tag,
            final String message,
            Throwable t) {
        boolean killed = false;

        // Before initialization nothing is logged and false is returned.
        if (!RuntimeState.initialized) {
            return killed;
        }

        boolean deadTemp = t instanceof DeadObjectException;

        // A repeat dead-object error skips counting and is logged at DEBUG.
        if (claimOnce(deadTemp)) {
            // Only error levels count toward the kill switch; other levels are logged with the
            // plain tag.
            if (LogLevel.isErrorLevel(level)) {
                killed = checkKillSwitch(tag, message);
            }

            if (killed == false) {
                String updatedTag = null;
                if (LogLevel.isErrorLevel(level)) {
                    // The tag gains the count as read after checkKillSwitch added this error; for
                    // example "Net" with count 2 becomes "Net: 2".
                    updatedTag = tag
                            + ": "
                            + PrefStore
                                    .getErrorCountInPeriod(RuntimeState.context);
                } else {
                    updatedTag = tag;
                }
                getLogger().logWithThrowable(level, updatedTag, message, t);

                // Throwables that fall into a database category are also reported to the
                // framework.
                if (t != null) {
                    DbErrorType errCategory = CommonUtils.getDatabaseErrorType(t);
                    if (errCategory != DbErrorType.NOT_DB_ERROR) {
                        FrameworkController.reportDatabaseError(errCategory);
                    }
                }
            }
        } else {
            getLogger().logWithThrowable(LogLevel.DEBUG.code, tag, message, t);
        }

        return killed;
    }

    public static boolean logErrorWithTrace(
            final String tag, final String message, final String trace) {
        boolean killed = false;

        if (!RuntimeState.initialized) {
            return killed;
        }

        boolean deadTemp = false;
        // Here dead errors are recognized by their name in the trace text.
        if (trace != null
                && (trace.contains("DeadSystemException") || trace
                        .contains("DeadObjectException"))) {
            deadTemp = true;
        }

        // A repeat dead error is written as a warning and is not counted.
        if ((claimOnce(deadTemp)) == false) {
            getLogger().write(LogLevel.WARNING.code, tag, message, trace);
            return killed;
        }

        killed = checkKillSwitch(tag, message);

        if (killed == false) {
            final int errorCount = PrefStore
                    .getErrorCountInPeriod(RuntimeState.context);
            final String taggedErrorCount = tag + ": " + errorCount;
            getLogger().write(LogLevel.ERROR.code, taggedErrorCount, message, trace);
        }

        return killed;

    }

    public static boolean logWarningWithCause(final String tag, final String message,
            final Throwable cause) {
        boolean killed = false;

        if (!RuntimeState.initialized) {
            return killed;
        }

        boolean deadTemp = false;
        // A null cause is not a dead-object error. DeadSystemException is matched by name only.
        if (cause instanceof DeadObjectException
                || cause != null && cause.getClass().toString()
                        .contains("DeadSystemException")) {
            deadTemp = true;
        }

        if ((claimOnce(deadTemp)) == false) {
            getLogger().logWithThrowable(LogLevel.WARNING.code,
                    tag,
                    message,
                    cause);
            return killed;
        }

        // Whatever its name says, a call that is not a repeat dead error counts toward the kill
        // switch and is logged at ERROR with the count tag.
        killed = checkKillSwitch(tag, message);

        if (killed == false) {
            final int errorCount = PrefStore
                    .getErrorCountInPeriod(RuntimeState.context);
            final String taggedErrorCount = tag + ": " + errorCount;
            getLogger().logWithThrowable(LogLevel.ERROR.code,
                    taggedErrorCount,
                    message,
                    cause);

            DbErrorType errCategory = CommonUtils.getDatabaseErrorType(cause);
            if (errCategory != DbErrorType.NOT_DB_ERROR) {
                FrameworkController.reportDatabaseError(errCategory);
            }
        }

        return killed;

    }

    /**
     * Returns false only for a dead-object error after the first; every other call returns true,
     * and the first dead error sets the flag.
     */
    public static boolean claimOnce(boolean deadTemp) {

        if (deadTemp) {
            if (deadErrorReported) {
                return false;
            } else {
                deadErrorReported = true;
            }
        }

        return true;
    }

    public static boolean checkKillSwitch(String tag, String message) {
        long now = System.currentTimeMillis();
        // With the switch already on, nothing is counted and true is returned.
        if (killSwitchOn == false) {
            if (fallbackMode) {
                getLogger().write(LogLevel.WARNING.code,
                        tag,
                        message,
                        "");
                FrameworkController.stop(false, false, true, false);
                return true;
            } else {
                // The period may roll over first, which zeroes the count and clears the switch
                // before this error is added.
                resetErrorPeriod(now);
                int updatedErrorCount = PrefStore
                        .getErrorCountInPeriod(RuntimeState.context) + 1;
                PrefStore
                        .setIntPref(RuntimeState.context,
                                "tut_Error_Count_In_Period",
                                updatedErrorCount);
                int newErrorCount = PrefStore
                        .getErrorCountInPeriod(RuntimeState.context);

                // makes sure the logger is initialized
                getLogger();
                int maxDailyErrors = RemoteSettings
                        .getInstance(RuntimeState.context)
                        .getInt("tutMaxDailyErrors");

                // Either fallback value from the settings means a limit of 3.
                if (maxDailyErrors == Integer.MIN_VALUE) {
                    maxDailyErrors = 3;
                }

                if (maxDailyErrors == Integer.MIN_VALUE
                        || maxDailyErrors == -32768) {
                    maxDailyErrors = 3;
                }

                // Example: a limit of 3 with two earlier errors in the period; this call makes the
                // count 3, so the switch turns on, is persisted, the framework is shut down and
                // true is returned.
                if (newErrorCount >= maxDailyErrors) {
                    try {
                        killSwitchOn = true;
                        PrefStore
                                .setBooleanPref(RuntimeState.context,
                                        "tut_Kill_Switch_Activated",
                                        true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        FrameworkController.shutdown(false, true);
                    } catch (NamedBase ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return killSwitchOn;
    }

    /**
     * These message helpers write directly and never count toward the kill switch.
     */
    public static void logWarningMessage(String tag, String message) {
        if (!RuntimeState.initialized) {
            return;
        }
        getLogger().write(LogLevel.WARNING.code, tag, message, "");
    }

    public static void logInfoMessage(String tag, String message) {
        if (!RuntimeState.initialized) {
            return;
        }
        getLogger().write(LogLevel.INFO.code, tag, message, "");
    }

    public static void logDebugMessage(String tag, String message) {
        if (!RuntimeState.initialized) {
            return;
        }

        getLogger().write(LogLevel.DEBUG.code, tag, message, "");
    }

    public static AbstractLogger getLogger() {
        if (logger != null) {
            return logger;
        }

        // initialize() sets logger once RuntimeState.context is set. Until then a handler with an
        // empty LogConfig, which stays disabled, takes the line.
        FrameworkController.initialize();

        // The fallback handler is not cached, so each call builds a new one until logger is set.
        return logger != null ? logger : new LogFileHandler(new LogConfig());
    }

    public static boolean resetErrorPeriod(long now) {
        long currentStartTime = PrefStore
                .getLongPref(RuntimeState.context,
                        "tut_Error_Period_StartTime");

        // A period lasts 86,400,000 ms; for example a start of 1000 ends at 86,401,000, and any
        // now at or past that starts a new period.
        long endOfPeriod = currentStartTime + (1 * 24 * 60 * 60 * 1000L);

        boolean timeToReset = now >= endOfPeriod;

        if (timeToReset) {
            killSwitchOn = false;

            PrefStore.setLongPref(RuntimeState.context,
                    "tut_Error_Period_StartTime",
                    now);

            PrefStore.setIntPref(RuntimeState.context,
                    "tut_Error_Count_In_Period",
                    0);

            PrefStore.
                    getErrorCountInPeriod(RuntimeState.context);

            PrefStore
                    .setBooleanPref(RuntimeState.context,
                            "tut_Kill_Switch_Activated",
                            false);
        }
        return timeToReset;
    }
}

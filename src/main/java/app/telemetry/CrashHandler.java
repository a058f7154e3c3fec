/*
 * Logs every uncaught throwable with its thread's name and, in some cases, stops the framework;
 * getInstance lazily creates one shared handler.
 */
package app.telemetry;


import com.tutelatechnologies.sdk.framework.FrameworkController;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static CrashHandler instance = null;

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }

        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        ErrorLogger.logWarningWithCause("ExceptionHandler", new StringBuilder("Uncaught Exception in thread: ").append(thread.getName()).toString(), exception);
        // && binds tighter than ||, so cellEnabled only qualifies the "TUSdk" thread-name test,
        // while either error type stops the framework on any thread.
        boolean disableFlags = thread.getName().contains("TUSdk") && TelemetryFlags.cellEnabled || exception instanceof OutOfMemoryError || exception instanceof AbstractMethodError;
        if (disableFlags) {
            FrameworkController.stop(false, true, true, true);
        }
    }
}

/*
 * Defines a logger contract whose subclasses receive every message as text. logWithThrowable turns
 * an optional Throwable into its stack trace string, or an empty string when null, before calling
 * write.
 */
package app.telemetry;

import android.util.Log;

public abstract class AbstractLogger
{
    public abstract void write(final int level, final String tag, final String message, final String throwable);

    public abstract void applyConfig(boolean enabled, boolean enableFileLogging);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onFlush();

    public final void logWithThrowable(int level, String tag, String message, Throwable t) {
        String stacktrace = "";
        if (t != null) {
            stacktrace = Log.getStackTraceString(t);
        }
        write(level, tag, message, stacktrace);
    }

}

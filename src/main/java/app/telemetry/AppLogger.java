/*
 * Routes SDK log and exception messages to one error sink and keeps a tag-keyed logger registry.
 * Logging does nothing until the static sink is set. Exceptions go through logException, which
 * picks a level and message shape before handing off.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.util.ExceptionLogger;
import app.util.MessageBuilder;

// Facade for SDK logging providing unified access to logging facilities
public final class AppLogger {
    public interface LogSink {}

    public static final Map<String, AbstractLogger> loggers = new HashMap<>();
    public static LogConfig fallbackLogger = null;
    public static LogSink sink = null;

    public static void logException(String source, Exception e, String msg) {
        // The test reads the class name as text, so any exception whose class name contains
        // DeadSystemException is logged at WARNING with its full stack trace appended. Every other
        // exception goes to ExceptionLogger at ERROR.
        if (e.getClass().toString().contains("DeadSystemException")) {
            log(LogLevel.WARNING.code, source, MessageBuilder.start("DeadSystemException thrown: ", msg)
                    .append(Arrays.toString(e.getStackTrace())).toString(), e);
        } else {
            ExceptionLogger.appendMessageAndLog(e, MessageBuilder.start("Exception thrown: ", msg),
                    LogLevel.ERROR.code, source, e);
        }
    }

    public static AbstractLogger getLogger(String tag) {
        // No logger for a null or empty tag
        if (tag == null || tag.isEmpty()) {
            return null;
        }

        // Return the logger associated with the tag
        return loggers.get(tag);
    }

    public static void log(int level, String context, String message, Throwable e) {
        LogSink currentSink = sink;
        if (currentSink != null) {
            // A non-null sink that is not an ErrorLogSink makes this cast throw
            // ClassCastException; the message then goes to the static ErrorLogger.logError.
            Objects.requireNonNull((ErrorLogSink) currentSink);
            ErrorLogger.logError(level, context, message, e);
        }
    }
}

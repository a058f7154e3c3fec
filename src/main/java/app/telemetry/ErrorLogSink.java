package app.telemetry;

/**
 * The log sink AppLogger hands its lines through: while it is set, AppLogger.log passes every
 * line on to ErrorLogger.logError.
 */
public final class ErrorLogSink implements AppLogger.LogSink
{
}

/*
 * Appends ex's message to sb, then logs sb's full text, attaching ex2.
 */
package app.util;

import app.telemetry.AppLogger;

public final class ExceptionLogger {
    public static void appendMessageAndLog(final Exception ex, final StringBuilder sb, final int level, final String tag, final Exception ex2) {
        sb.append(ex.getMessage());
        AppLogger.log(level, tag, sb.toString(), ex2);
    }
}

/*
 * Four log levels carrying Android log priorities, and three threshold tests on a raw int level
 * that loggers use to decide counting, exporting and flushing.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Log levels of the SDK. The code is the Android log priority of the level; every logger takes it as
 * its int level.
 */
public enum LogLevel
{
	DEBUG(3),
	INFO(4),
	WARNING(5),
	ERROR(6);

	public final int code;

	LogLevel(int code)
	{
		this.code = code;
	}

	/**
	 * Whether a level counts toward the daily error limit: errors only.
	 */
	public static boolean isErrorLevel(int level)
	{
		return level >= ERROR.code;
	}

	/**
	 * Whether a level makes the log file be written and exported: warnings and errors.
	 */
	public static boolean shouldExport(int level)
	{
		return level >= WARNING.code;
	}

	/**
	 * Whether a level forces the buffered lines to disk: debug entries.
	 */
	public static boolean shouldFlush(int level)
	{
		// Because the test is <=, a level below 3, such as Android's VERBOSE 2, also flushes.
		return level <= DEBUG.code;
	}
}

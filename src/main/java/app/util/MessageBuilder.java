/*
 * Returns a new builder holding first then second, for callers to append more.
 */
package app.util;

/**
 * Starts a log message from two parts.
 */
public final class MessageBuilder
{
	public static StringBuilder start(String first, String second)
	{
		return new StringBuilder(first).append(second);
	}
}

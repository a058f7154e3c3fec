/*
 * Holds one mutable buffer size, read whenever MultipartWriter allocates its copy buffer.
 */
package app.telemetry;

/**
 * Buffer size of the SDK's stream reads.
 */
public final class IoSettings
{
	public static int bufferSize = 8192;
}

/*
 * Checked exception base for the SDK, holding only a message.
 */
package app.telemetry;

/**
 * The SDK's checked exception.
 */
public class NamedBase extends Exception
{
	public NamedBase(String message)
	{
		super(message);
	}
}

/*
 * Checked exception raised when a deployment-key security check fails; it carries only a message.
 */
package app.telemetry;

/**
 * A deployment-key check that fails its security check: the signature data is missing or the
 * signing key cannot be read.
 */
public class KeyCheckException extends NamedBase
{
	public KeyCheckException(String message)
	{
		super(message);
	}
}

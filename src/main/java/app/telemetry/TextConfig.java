/*
 * Wraps a string by passing it unchanged to the NamedBase constructor.
 */
package app.telemetry;

public class TextConfig extends NamedBase
{
    public TextConfig(final String s) {
        super(s);
    }
}

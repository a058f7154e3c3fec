/*
 * Config type whose constructor keeps neither the name nor the builder.
 */
package app.telemetry;

public class SessionConfig {

    public SessionConfig(String name, Builder builder) {}
}

package app.telemetry;

/**
 * Options of a SessionConfig; SessionConfig keeps none.
 */
public class Builder
{
}

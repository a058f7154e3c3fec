package app.telemetry;

/**
 * The location part of a NetworkState (its deviceInfo field). Nothing in the SDK fills or reads it
 * yet, so it has no members.
 */
public class LocationRecord
{
}

package app.telemetry;

/**
 * Names of the TNData tables that the SDK's own helpers write (DatabaseHelper holds the schema).
 */
public final class TableNames
{
	/**
	 * One row per connection, built by ConnectionBundle from a QosSnapshot.
	 */
	public static String connections = "Connection";

	/**
	 * One row per event that EventManager handles.
	 */
	public static String events = "Event";
}

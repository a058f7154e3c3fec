package app.telemetry;

/**
 * A store of the deployment configuration's top-level objects, one string per key.
 */
public interface ConfigStore
{
	/**
	 * Stores the value under the key, replacing any earlier one.
	 */
	void saveString(String key, String value);
}
